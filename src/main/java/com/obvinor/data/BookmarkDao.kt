/*
 * Per-book bookmark queries: tombstone marks a row deleted and needing sync instead of removing
 * it, so observe hides it while observeSyncRows still reports it.
 */
package com.obvinor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {
    /**
     * Re-emits whenever the bookmarks table changes.
     */
    @Query("SELECT * FROM bookmarks WHERE bookHash = :bookHash AND deleted = 0 ORDER BY createdAt")
    fun observe(bookHash: String): Flow<List<BookmarkEntity>>

    @Query("SELECT * FROM bookmarks WHERE bookHash = :bookHash ORDER BY createdAt")
    suspend fun allIncludingTombstones(bookHash: String): List<BookmarkEntity>

    @Query("SELECT * FROM bookmarks WHERE bookHash = :bookHash AND sentenceId = :sentenceId")
    suspend fun find(bookHash: String, sentenceId: Long): BookmarkEntity?

    @Query("SELECT * FROM bookmarks WHERE bookHash = :bookHash AND needsSync = 1")
    fun observeSyncRows(bookHash: String): Flow<List<BookmarkEntity>>

    /**
     * REPLACE overwrites a conflicting row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(bookmark: BookmarkEntity)

    /**
     * Changes nothing when no bookmark matches; an existing tombstone just gets a newer
     * clientUpdatedAt.
     */
    @Query("UPDATE bookmarks SET deleted = 1, needsSync = 1, clientUpdatedAt = :at WHERE bookHash = :bookHash AND sentenceId = :sentenceId")
    suspend fun tombstone(bookHash: String, sentenceId: Long, at: Long)
}
