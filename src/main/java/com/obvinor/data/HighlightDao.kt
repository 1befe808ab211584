/*
 * Room data-access interface for the highlights table, where deletion is soft: tombstone sets
 * deleted = 1 and a timestamp, and most reads filter those rows out. Rows with synced = 0,
 * tombstones included, feed the per-book sync queries, while allIncludingTombstones reads every
 * row of one book.
 */
package com.obvinor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HighlightDao {

    /**
     * A row that conflicts on a unique key is replaced whole by the given entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(highlight: HighlightEntity)

    @Query("SELECT * FROM highlights WHERE book_hash = :bookHash AND deleted = 0 ORDER BY spine_index, sentence")
    fun observe(bookHash: String): Flow<List<HighlightEntity>>

    @Query("SELECT * FROM highlights WHERE book_hash = :bookHash")
    suspend fun allIncludingTombstones(bookHash: String): List<HighlightEntity>

    @Query("SELECT COUNT(*) FROM highlights WHERE book_hash = :bookHash AND deleted = 0")
    suspend fun count(bookHash: String): Int

    @Query(
        "UPDATE highlights SET deleted = 1, updated_at = :at " +
            "WHERE book_hash = :bookHash AND sentence_id = :sentenceId",
    )
    /**
     * Matching no row is a no-op; a matched row is kept with deleted = 1 and is then hidden from
     * observe, count, observeAll and byCategory.
     */
    suspend fun tombstone(bookHash: String, sentenceId: Long, at: Long)

    @Query(
        "UPDATE highlights SET note = :note, updated_at = :at " +
            "WHERE book_hash = :bookHash AND sentence_id = :sentenceId",
    )
    /**
     * An empty note clears it; neither this nor tombstone changes synced.
     */
    suspend fun updateNote(bookHash: String, sentenceId: Long, note: String, at: Long)

    /** Live feed of rows to sync (tombstones included so deletions propagate). */
    @Query("SELECT * FROM highlights WHERE book_hash = :bookHash AND synced = 0 ORDER BY spine_index, sentence")
    fun observeSyncRows(bookHash: String): Flow<List<HighlightEntity>>

    /**
     * Each book hash with at least one unsynced row appears once, tombstones included.
     */
    @Query("SELECT DISTINCT book_hash FROM highlights WHERE synced = 0")
    suspend fun syncedBooks(): List<String>

    /**
     * Spans all books, with the newest created first.
     */
    @Query("SELECT * FROM highlights WHERE deleted = 0 ORDER BY created_at DESC")
    fun observeAll(): Flow<List<HighlightEntity>>

    @Query("SELECT * FROM highlights WHERE deleted = 0 AND category = :category ORDER BY created_at DESC")
    suspend fun byCategory(category: String): List<HighlightEntity>
}
