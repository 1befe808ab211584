/*
 * Room DAO for the books table: upsert replaces a conflicting row, observeLibrary streams
 * non-deleted books newest-updated first, and find reads one book by hash. The two mark methods
 * record an upload's outcome and also bump updatedAt, so the affected book moves to the top of the
 * library.
 */
package com.obvinor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(book: BookEntity)

    @Query("SELECT * FROM books WHERE deleted = 0 ORDER BY updatedAt DESC")
    fun observeLibrary(): Flow<List<BookEntity>>

    @Query("SELECT * FROM books WHERE bookHash = :bookHash LIMIT 1")
    suspend fun find(bookHash: String): BookEntity?

    @Query("UPDATE books SET cloudUploadedAt = :at, cloudError = '', updatedAt = :at WHERE bookHash = :bookHash")
    suspend fun markUploaded(bookHash: String, at: Long)

    @Query("UPDATE books SET cloudError = :message, updatedAt = :at WHERE bookHash = :bookHash")
    suspend fun markCloudError(bookHash: String, message: String, at: Long)
}
