/*
 * Stores and reads highlights in the SQLite table highlights through Room. Most queries filter by
 * book hash, and the in-place edits match a single row by book hash plus sentence id. Writes
 * arrive three ways: upsert inserts or replaces a whole row, while tombstone and updateNote change
 * columns of rows that already exist. A deletion only sets the deleted flag and deletedAt, so the
 * row is kept. The readers split in two: observe, observeAll, count and byCategory skip rows with
 * deleted = 1, while allIncludingTombstones, observeSyncRows and syncedBooks see every row. Each
 * Flow re-runs its query whenever Room reports that the highlights table changed, so any write
 * here pushes fresh lists to collectors.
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
 * Room-backed implementation of HighlightDao; every method runs its SQL on the database handed to
 * the constructor.
 */
@Suppress("ktlint", "detekt", "warnings")
internal class HighlightDao_Impl(__db: RoomDatabase) : HighlightDao {
  /**
   * The database every query and flow runs against; it is set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call, so the insert SQL and binding logic live
   * in one place.
   */
  private val __insertAdapterOfHighlightEntity: EntityInsertAdapter<HighlightEntity>

  init {
    this.__db = __db
    // The adapter pairs the INSERT text with a bind step; the twelve placeholders must stay in the
    // same order as the bind indices below.
    this.__insertAdapterOfHighlightEntity = object : EntityInsertAdapter<HighlightEntity>() {
      // OR REPLACE means a row whose key collides with an existing one replaces it wholesale, so
      // upsert overwrites every column, including deleted and deletedAt.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `highlights` (`bookHash`,`sentenceId`,`bookTitle`,`category`,`colorHex`,`themeId`,`text`,`note`,`createdAt`,`updatedAt`,`deleted`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indices start at 1 and follow the column list in createQuery; reordering
      // either side without the other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: HighlightEntity) {
        statement.bindText(1, entity.bookHash)
        statement.bindLong(2, entity.sentenceId)
        statement.bindText(3, entity.bookTitle)
        statement.bindText(4, entity.category)
        statement.bindText(5, entity.colorHex)
        statement.bindText(6, entity.themeId)
        statement.bindText(7, entity.text)
        statement.bindText(8, entity.note)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        // The flag is stored as an integer, 1 for true and 0 for false, which is the form the
        // deleted = 0 filters in the queries compare against.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpDeletedAt: Long? = entity.deletedAt
        // A missing deletion time is written as SQL NULL rather than a number, and the readers
        // turn NULL back into a null deletedAt.
        if (_tmpDeletedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDeletedAt)
        }
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction. Saving an entity whose deleted flag is
   * true stores a tombstone directly, and saving one with false over a tombstoned row brings it
   * back.
   */
  public override suspend fun upsert(highlight: HighlightEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHighlightEntity.insert(_connection, highlight)
  }

  /**
   * Emits the live highlights of one book, re-querying on every change to highlights. Tombstoned
   * rows are excluded, and with no ORDER BY the row order is whatever SQLite returns.
   */
  public override fun observe(bookHash: String): Flow<List<HighlightEntity>> {
    val _sql: String = "SELECT * FROM highlights WHERE bookHash = ? AND deleted = 0"
    // The table list tells Room which invalidations re-run the block; the false means the query
    // does not run inside a transaction.
    return createFlow(__db, false, arrayOf("highlights")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so an exception from a column lookup or a row read
      // still releases it.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        // Column positions are resolved by name once per query, before stepping; a missing column
        // throws here instead of yielding wrong data.
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfThemeId: Int = getColumnIndexOrThrow(_stmt, "themeId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<HighlightEntity> = mutableListOf()
        // step advances to the next result row and returns false when none remain, so a book with
        // no highlights yields an empty list, not null.
        while (_stmt.step()) {
          val _item: HighlightEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpThemeId: String
          _tmpThemeId = _stmt.getText(_columnIndexOfThemeId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as true, so a stored 2 would also count as
          // deleted.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          // Constructor arguments are positional, so this order must match HighlightEntity's
          // parameter list.
          _item = HighlightEntity(_tmpBookHash,_tmpSentenceId,_tmpBookTitle,_tmpCategory,_tmpColorHex,_tmpThemeId,_tmpText,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here runs after the list has been built, so the returned list does not depend on
        // the statement.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every row for a book, tombstones included, so callers can see deletions as
   * well as live highlights.
   */
  public override suspend fun allIncludingTombstones(bookHash: String): List<HighlightEntity> {
    val _sql: String = "SELECT * FROM highlights WHERE bookHash = ?"
    // The first flag marks the work read-only and the second keeps it out of a transaction, the
    // reverse of the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfThemeId: Int = getColumnIndexOrThrow(_stmt, "themeId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<HighlightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HighlightEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpThemeId: String
          _tmpThemeId = _stmt.getText(_columnIndexOfThemeId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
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
          _item = HighlightEntity(_tmpBookHash,_tmpSentenceId,_tmpBookTitle,_tmpCategory,_tmpColorHex,_tmpThemeId,_tmpText,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as allIncludingTombstones but as a Flow. A tombstone call therefore still emits a
   * list that holds the row, now with deleted true, instead of dropping it.
   */
  public override fun observeSyncRows(bookHash: String): Flow<List<HighlightEntity>> {
    val _sql: String = "SELECT * FROM highlights WHERE bookHash = ?"
    // Re-runs on any change to highlights, so a write to another book's rows also triggers a new
    // emission for this book hash.
    return createFlow(__db, false, arrayOf("highlights")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfThemeId: Int = getColumnIndexOrThrow(_stmt, "themeId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<HighlightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HighlightEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpThemeId: String
          _tmpThemeId = _stmt.getText(_columnIndexOfThemeId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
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
          _item = HighlightEntity(_tmpBookHash,_tmpSentenceId,_tmpBookTitle,_tmpCategory,_tmpColorHex,_tmpThemeId,_tmpText,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live list of every non-deleted highlight across all books, with no book filter.
   */
  public override fun observeAll(): Flow<List<HighlightEntity>> {
    // Sorting by bookTitle groups a book's highlights together and sentenceId orders them within
    // it. Two books sharing a title would have their rows interleaved.
    val _sql: String = "SELECT * FROM highlights WHERE deleted = 0 ORDER BY bookTitle, sentenceId"
    return createFlow(__db, false, arrayOf("highlights")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfThemeId: Int = getColumnIndexOrThrow(_stmt, "themeId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<HighlightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HighlightEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpThemeId: String
          _tmpThemeId = _stmt.getText(_columnIndexOfThemeId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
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
          _item = HighlightEntity(_tmpBookHash,_tmpSentenceId,_tmpBookTitle,_tmpCategory,_tmpColorHex,_tmpThemeId,_tmpText,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists each book hash that has at least one row, tombstoned or not, so a book whose highlights
   * were all deleted still appears.
   */
  public override suspend fun syncedBooks(): List<String> {
    // DISTINCT removes duplicates per hash. There is no ORDER BY, so callers should not rely on
    // the order.
    val _sql: String = "SELECT DISTINCT bookHash FROM highlights"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so index 0 is read directly with no name lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only live highlights of one book; tombstoned rows are left out.
   */
  public override suspend fun count(bookHash: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM highlights WHERE bookHash = ? AND deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookHash)
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, giving 0 for an unknown book. The
        // else branch sets 0 if no row comes back at all.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a long and narrowed to Int to match the return type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Non-deleted highlights in one category across every book, returned as a one-shot list instead
   * of a Flow.
   */
  public override suspend fun byCategory(category: String): List<HighlightEntity> {
    // Ordered by bookHash first, so a book's rows stay together, then by sentenceId. This differs
    // from observeAll, which sorts by title.
    val _sql: String = "SELECT * FROM highlights WHERE category = ? AND deleted = 0\n           ORDER BY bookHash, sentenceId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfSentenceId: Int = getColumnIndexOrThrow(_stmt, "sentenceId")
        val _columnIndexOfBookTitle: Int = getColumnIndexOrThrow(_stmt, "bookTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfThemeId: Int = getColumnIndexOrThrow(_stmt, "themeId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<HighlightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HighlightEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpSentenceId: Long
          _tmpSentenceId = _stmt.getLong(_columnIndexOfSentenceId)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(_columnIndexOfBookTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpThemeId: String
          _tmpThemeId = _stmt.getText(_columnIndexOfThemeId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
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
          _item = HighlightEntity(_tmpBookHash,_tmpSentenceId,_tmpBookTitle,_tmpCategory,_tmpColorHex,_tmpThemeId,_tmpText,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deletes the row matching both keys, so it is still returned by the queries that include
   * tombstones. If no row matches, nothing changes and no error is raised.
   */
  public override suspend fun tombstone(
    bookHash: String,
    sentenceId: Long,
    at: Long,
  ): Unit {
    // deletedAt and updatedAt both take the same time. For example, tombstone with at = 1000
    // leaves deleted = 1, deletedAt = 1000 and updatedAt = 1000.
    val _sql: String = "UPDATE highlights SET deleted = 1, deletedAt = ?, updatedAt = ?\n           WHERE bookHash = ? AND sentenceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The at value is bound to two placeholders, the first for deletedAt and the second for
        // updatedAt, and the book hash and sentence id follow in that order.
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, at)
        _argIndex = 3
        _stmt.bindText(_argIndex, bookHash)
        _argIndex = 4
        _stmt.bindLong(_argIndex, sentenceId)
        // A single step executes the UPDATE; an UPDATE produces no result rows, so the return
        // value is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces a highlight's note, stamps updatedAt with at, and clears any tombstone. Editing a
   * deleted highlight therefore makes it live again in observe, count and the other filtered
   * queries.
   */
  public override suspend fun updateNote(
    bookHash: String,
    sentenceId: Long,
    note: String,
    at: Long,
  ): Unit {
    // Setting deleted = 0 and deletedAt = NULL here undoes a tombstone; removing those two
    // assignments would let a note be saved on a row that stays hidden.
    val _sql: String = "UPDATE highlights SET note = ?, updatedAt = ?, deleted = 0, deletedAt = NULL\n           WHERE bookHash = ? AND sentenceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are bound in SQL order: note, then the time, then the two key values used
        // by WHERE.
        _stmt.bindText(_argIndex, note)
        _argIndex = 2
        _stmt.bindLong(_argIndex, at)
        _argIndex = 3
        _stmt.bindText(_argIndex, bookHash)
        _argIndex = 4
        _stmt.bindLong(_argIndex, sentenceId)
        // If no row has this book hash and sentence id, the UPDATE touches nothing. No highlight
        // is created, unlike upsert.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converter classes this DAO needs from the database.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to text, integer or a nullable integer
     * without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
