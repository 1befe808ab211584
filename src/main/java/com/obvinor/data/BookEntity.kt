/*
 * Room row for an imported book file, keyed by bookHash, with cloud upload status and soft-delete
 * fields kept in the row.
 */
package com.obvinor.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique sha256 index rejects a second row with the same content hash.
 */
@Entity(tableName = "books", indices = [Index(value = ["sha256"], unique = true)])
data class BookEntity(
    @PrimaryKey val bookHash: String,
    val title: String,
    val fileName: String,
    val fileType: String,
    val localPath: String,
    val sizeBytes: Long,
    val sha256: String,
    val importedAt: Long,
    val updatedAt: Long,
    val cloudUploadedAt: Long? = null,
    val cloudError: String = "",
    val deleted: Boolean = false,
    val deletedAt: Long? = null,
)
