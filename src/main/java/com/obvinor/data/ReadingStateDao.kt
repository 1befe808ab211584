/*
 * Room access to reading_state rows keyed by bookHash: upsert replaces a conflicting row, find
 * reads once, and observe streams the row or null as it changes.
 */
package com.obvinor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReadingStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: ReadingStateEntity)

    @Query("SELECT * FROM reading_state WHERE bookHash = :bookHash LIMIT 1")
    fun observe(bookHash: String): Flow<ReadingStateEntity?>

    @Query("SELECT * FROM reading_state WHERE bookHash = :bookHash LIMIT 1")
    suspend fun find(bookHash: String): ReadingStateEntity?
}
