package com.obvinor.data

import androidx.room.Entity

/**
 * One highlighted sentence of a book.
 */
@Entity(tableName = "highlights", primaryKeys = ["bookHash", "sentenceId"])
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
