package com.obvinor.data

/**
 * One highlighted sentence of a book.
 */
data class HighlightEntity(
    val bookHash: String,
    val sentenceId: Long,
    val bookTitle: String = "",
    val category: String,
    val colorHex: String,
    val themeId: String,
    val text: String,
    val note: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deleted: Boolean = false,
    val deletedAt: Long? = null,
)
