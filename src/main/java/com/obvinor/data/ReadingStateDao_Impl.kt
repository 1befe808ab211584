/*
 * Implements the reading-state DAO on a RoomDatabase with prepared SQLite statements. The
 * constructor builds one insert adapter that holds the INSERT OR REPLACE SQL and its binding
 * order, and upsert reuses it inside a write transaction. observe and find run the same single-row
 * query and map columns to a ReadingStateEntity by name. observe wraps that query in a Flow that
 * reruns when reading_state changes, while find runs it once on a read-only connection. Each query
 * closes its statement in a finally block.
 */
package com.obvinor.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class ReadingStateDao_Impl(
  __db: RoomDatabase,
) : ReadingStateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfReadingStateEntity: EntityInsertAdapter<ReadingStateEntity>
  init {
    this.__db = __db
    // Created once and reused for every upsert. OR REPLACE means a row that conflicts on a unique
    // key is replaced rather than raising a constraint error.
    this.__insertAdapterOfReadingStateEntity = object : EntityInsertAdapter<ReadingStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `reading_state` (`bookHash`,`bookTitle`,`docIndex`,`sentenceId`,`updatedAt`) VALUES (?,?,?,?,?)"

      // Bind indices are 1-based and must follow the column order in createQuery. docIndex is
      // widened from Int to Long for bindLong.
      protected override fun bind(statement: SQLiteStatement, entity: ReadingStateEntity) {
        statement.bindText(1, entity.bookHash)
        statement.bindText(2, entity.bookTitle)
        statement.bindLong(3, entity.docIndex.toLong())
        statement.bindLong(4, entity.sentenceId)
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  /**
   * Arguments are isReadOnly false and inTransaction true, so the insert runs on a writable
   * connection inside a transaction.
   */
  public override suspend fun upsert(state: ReadingStateEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfReadingStateEntity.insert(_connection, state)
  }

  public override fun observe(bookHash: String): Flow<ReadingStateEntity?> {
    val _sql: String = "SELECT * FROM reading_state WHERE bookHash = ? LIMIT 1"
    // Tracks the whole reading_state table, so any write to it reruns this block and emits a fresh
    // result, including upserts for other books.
    return createFlow(__db, false, arrayOf("reading_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        // Columns are resolved by name, not by position, so SELECT * maps correctly whatever the
        // table's column order. A missing column throws instead of reading the wrong field.
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfDocIndex: Int = getColumnIndexOrThrow(_stmt, "docIndex")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // step() returns false when no row matches, which yields null. LIMIT 1 means at most one
        // row is ever read.
        val _result: ReadingStateEntity? = if (_stmt.step()) {
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpDocIndex: Int
          // toInt() keeps only the low 32 bits, so a stored value outside Int range would come
          // back altered.
          _tmpDocIndex = _stmt.getLong(_columnIndexOfDocIndex).toInt()
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          ReadingStateEntity(
            bookHash = _tmpBookHash,
            bookTitle = _tmpBookTitle,
            docIndex = _tmpDocIndex,
            sentenceId = _tmpSentenceId,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or a getter throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun find(bookHash: String): ReadingStateEntity? {
    val _sql: String = "SELECT * FROM reading_state WHERE bookHash = ? LIMIT 1"
    // Runs once on a read-only connection without a transaction, unlike upsert.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfDocIndex: Int = getColumnIndexOrThrow(_stmt, "docIndex")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ReadingStateEntity? = if (_stmt.step()) {
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpDocIndex: Int
          _tmpDocIndex = _stmt.getLong(_columnIndexOfDocIndex).toInt()
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          ReadingStateEntity(
            bookHash = _tmpBookHash,
            bookTitle = _tmpBookTitle,
            docIndex = _tmpDocIndex,
            sentenceId = _tmpSentenceId,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is bound and read as text or a long, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
