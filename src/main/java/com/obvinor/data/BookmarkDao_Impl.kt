/*
 * Reads and writes rows of the Room table bookmarks, keyed by bookHash plus sentenceId, where
 * deleting a bookmark marks it as a tombstone (deleted set to 1 with a deletedAt time) instead of
 * removing the row. Writes go through upsert, which replaces any row with the same key, and
 * tombstone, which flags an existing row; both run in a write transaction. Each read binds its
 * arguments, finds columns by name and maps every row back to a BookmarkEntity. The two Flow
 * readers re-run their query whenever the bookmarks table changes. The only state is the database
 * handle and one insert adapter built in init.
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

/**
 * Takes the RoomDatabase it works on and builds its insert adapter once at construction, so every
 * upsert reuses the same SQL and bind logic.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class BookmarkDao_Impl(
  __db: RoomDatabase,
) : BookmarkDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBookmarkEntity: EntityInsertAdapter<BookmarkEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookmarkEntity = object : EntityInsertAdapter<BookmarkEntity>() {
      // OR REPLACE makes a key clash delete the old row and write the new one whole, so upserting
      // an entity with deleted = false revives a tombstoned bookmark, and every column, createdAt
      // included, takes the entity's value.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `bookmarks` (`bookHash`,`sentenceId`,`docIndex`,`label`,`createdAt`,`updatedAt`,`deleted`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list above, 1 for bookHash through 8 for deletedAt;
      // reordering either side without the other puts values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: BookmarkEntity) {
        statement.bindText(1, entity.bookHash)
        statement.bindLong(2, entity.sentenceId)
        statement.bindLong(3, entity.docIndex.toLong())
        statement.bindText(4, entity.label)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
        // SQLite has no Boolean type, so the flag is stored as 1 or 0; the readers below treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpDeletedAt: Long? = entity.deletedAt
        // A missing deletion time is written as SQL NULL rather than 0, which lets the readers'
        // isNull check turn it back into null.
        if (_tmpDeletedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDeletedAt)
        }
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction; the call suspends until the row
   * is stored.
   */
  public override suspend fun upsert(bookmark: BookmarkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookmarkEntity.insert(_connection, bookmark)
  }

  /**
   * Returns the live bookmarks of one book in creation order, with tombstoned rows hidden. The
   * flow re-runs the query whenever the bookmarks table changes, and that includes tombstone
   * updates.
   */
  public override fun observe(bookHash: String): Flow<List<BookmarkEntity>> {
    val _sql: String = "SELECT * FROM bookmarks WHERE bookHash = ? AND deleted = 0 ORDER BY createdAt"
    // Only writes to the bookmarks table trigger a new emission, and each run prepares a fresh
    // statement.
    return createFlow(__db, false, arrayOf("bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding or mapping throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        // Columns are found by name because SELECT * follows the table's schema order; a missing
        // column throws here before any row is read.
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfDocIndex: Int = getColumnIndexOrThrow(_stmt, "docIndex")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<BookmarkEntity> = mutableListOf()
        // step returns false once rows run out, so a book with no live bookmarks yields an empty
        // list, never null.
        while (_stmt.step()) {
          val _item: BookmarkEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpDocIndex: Int
          // docIndex comes back as a 64-bit integer and is narrowed with toInt, the reverse of the
          // toLong used when binding.
          _tmpDocIndex = _stmt.getLong(_columnIndexOfDocIndex).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // Any nonzero value reads as deleted, e.g. a stored 2 gives true; only 0 gives false.
          _tmpDeleted = _tmp != 0
          // Checked with isNull first because getLong on a NULL column gives 0, which would look
          // like a real time.
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item =
              BookmarkEntity(_tmpBookHash,_tmpSentenceId,_tmpDocIndex,_tmpLabel,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one key with no deleted filter, so a tombstoned row is returned too, with deleted
   * true, and callers must check the flag. The key is the primary key, so at most one row can
   * match anyway.
   */
  public override suspend fun find(bookHash: String, sentenceId: Long): BookmarkEntity? {
    val _sql: String = "SELECT * FROM bookmarks WHERE bookHash = ? AND sentenceId = ? LIMIT 1"
    // Runs on a read-only connection outside a transaction, since it does a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sentenceId)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfDocIndex: Int = getColumnIndexOrThrow(_stmt, "docIndex")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: BookmarkEntity?
        if (_stmt.step()) {
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpDocIndex: Int
          _tmpDocIndex = _stmt.getLong(_columnIndexOfDocIndex).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result =
              BookmarkEntity(_tmpBookHash,_tmpSentenceId,_tmpDocIndex,_tmpLabel,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of the book, tombstones included, in creation order.
   */
  public override suspend fun allIncludingTombstones(bookHash: String): List<BookmarkEntity> {
    val _sql: String = "SELECT * FROM bookmarks WHERE bookHash = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfDocIndex: Int = getColumnIndexOrThrow(_stmt, "docIndex")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        // An unknown bookHash gives an empty list.
        val _result: MutableList<BookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookmarkEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpDocIndex: Int
          _tmpDocIndex = _stmt.getLong(_columnIndexOfDocIndex).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item =
              BookmarkEntity(_tmpBookHash,_tmpSentenceId,_tmpDocIndex,_tmpLabel,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row of the book, tombstones included, and emits again on any change to the
   * bookmarks table. With no ORDER BY the row order is whatever SQLite returns, so the list has no
   * set order.
   */
  public override fun observeSyncRows(bookHash: String): Flow<List<BookmarkEntity>> {
    val _sql: String = "SELECT * FROM bookmarks WHERE bookHash = ?"
    return createFlow(__db, false, arrayOf("bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfDocIndex: Int = getColumnIndexOrThrow(_stmt, "docIndex")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<BookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookmarkEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpDocIndex: Int
          _tmpDocIndex = _stmt.getLong(_columnIndexOfDocIndex).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item =
              BookmarkEntity(_tmpBookHash,_tmpSentenceId,_tmpDocIndex,_tmpLabel,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the row deleted instead of removing it, so the key and its deletion time stay visible to
   * allIncludingTombstones and observeSyncRows. If no row has this key the UPDATE changes nothing
   * and no row is created.
   */
  public override suspend fun tombstone(
    bookHash: String,
    sentenceId: Long,
    at: Long,
  ) {
    val _sql: String = """
        |UPDATE bookmarks SET deleted = 1, deletedAt = ?, updatedAt = ?
        |           WHERE bookHash = ? AND sentenceId = ?
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same time fills deletedAt and updatedAt, e.g. at = 5000 sets both to 5000.
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, at)
        _argIndex = 3
        _stmt.bindText(_argIndex, bookHash)
        _argIndex = 4
        _stmt.bindLong(_argIndex, sentenceId)
        // One step runs the UPDATE; there are no result rows and the changed-row count is not
        // read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type converters, since every column is a String, Long, Int or
   * Boolean bound directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
