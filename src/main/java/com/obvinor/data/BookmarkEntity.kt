/*
 * Defines one bookmarks row, keyed by bookHash plus sentenceId, where deleting sets deleted and
 * deletedAt instead of removing the row.
 */
package com.obvinor.data

import androidx.room.Entity

@Entity(tableName = "bookmarks", primaryKeys = ["bookHash", "sentenceId"])
data class BookmarkEntity(
    val bookHash: String,
    val sentenceId: Long,
    val docIndex: Int,
    val label: String,
    val createdAt: Long,
    val updatedAt: Long,
    /** Soft delete flag for merge sync (tombstone). */
    val deleted: Boolean = false,
    val deletedAt: Long? = null,
)
