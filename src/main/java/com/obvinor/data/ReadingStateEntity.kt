/*
 * Room row in reading_state that holds one saved reading position per book, keyed by bookHash.
 */
package com.obvinor.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reading_state")
data class ReadingStateEntity(
    @PrimaryKey val bookHash: String,
    val bookTitle: String,
    val docIndex: Int,
    val sentenceId: Long,
    val updatedAt: Long,
)
