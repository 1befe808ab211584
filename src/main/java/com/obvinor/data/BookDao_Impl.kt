/*
 * Implements BookDao against a RoomDatabase by preparing SQLite statements directly. Each write
 * goes through performSuspending as a non-read-only transaction: upsert binds every column through
 * one shared insert adapter, and the two updates bind their arguments by position. observeLibrary
 * wraps its query in createFlow over the "books" table so it is rerun when that table changes,
 * while find runs once as a read-only query. Both reads resolve columns by name and rebuild
 * BookEntity the same way, turning the stored 0/1 into a Boolean and SQL NULL into null.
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

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:filename", "ktlint:standard:no-empty-first-line-in-method-block", "ReplaceUntilWithRangeUntil", "ReplaceSizeCheckWithIsNotEmpty", "UNUSED_VARIABLE", "unused", "UNREACHABLE_CODE")
public class BookDao_Impl(
  __db: RoomDatabase,
) : BookDao {
  /**
   * Database on which every method obtains its connection; the init block assigns it because the
   * constructor parameter has the same name.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfBookEntity: EntityInsertAdapter<BookEntity>
  init {
    this.__db = __db
    // Built once and reused by every upsert; the column list in createQuery and the bind positions
    // must stay in step.
    this.__insertAdapterOfBookEntity = object : EntityInsertAdapter<BookEntity>() {
      // INSERT OR REPLACE removes any row that conflicts on a uniqueness constraint and inserts
      // this one, so all thirteen columns are rewritten, not merged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `books` (`bookHash`,`title`,`fileName`,`fileType`,`localPath`,`sizeBytes`,`sha256`,`importedAt`,`updatedAt`,`cloudUploadedAt`,`cloudError`,`deleted`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow createQuery's column order, so bookHash is 1 and
      // deletedAt is 13.
      protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        statement.bindText(1, entity.bookHash)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.fileName)
        statement.bindText(4, entity.fileType)
        statement.bindText(5, entity.localPath)
        statement.bindLong(6, entity.sizeBytes)
        statement.bindText(7, entity.sha256)
        statement.bindLong(8, entity.importedAt)
        statement.bindLong(9, entity.updatedAt)
        // A null timestamp is bound as SQL NULL rather than a number, and the readers turn it back
        // into null.
        val _tmpCloudUploadedAt: Long? = entity.cloudUploadedAt
        if (_tmpCloudUploadedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpCloudUploadedAt)
        }
        statement.bindText(11, entity.cloudError)
        // The Boolean is stored as 1 or 0, which is what observeLibrary's "deleted = 0" filter
        // compares against.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpDeletedAt)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction; insert prepares the adapter's query on this connection
   * and binds book.
   */
  public override suspend fun upsert(book: BookEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookEntity.insert(_connection, book)
  }

  public override fun observeLibrary(): Flow<List<BookEntity>> {
    val _sql: String = "SELECT * FROM books WHERE deleted = 0 ORDER BY updatedAt DESC"
    // Naming "books" tells Room which table invalidates the flow; each change to it reruns the
    // block and emits a fresh list.
    return createFlow(__db, false, arrayOf("books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are resolved by name once before stepping, so the order SELECT * returns them in
        // does not matter, and a missing column throws instead of reading the wrong field.
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileType: Int = getColumnIndexOrThrow(_stmt, "fileType")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCloudUploadedAt: Int = getColumnIndexOrThrow(_stmt, "cloudUploadedAt")
        val _columnIndexOfCloudError: Int = getColumnIndexOrThrow(_stmt, "cloudError")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<BookEntity> = mutableListOf()
        // Each step moves to the next row, and an empty table leaves the loop at once so an empty
        // list is emitted.
        while (_stmt.step()) {
          val _item: BookEntity
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpFileType: String
          _tmpFileType = _stmt.getText(_columnIndexOfFileType)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // isNull is checked first because getLong returns a plain Long and cannot report NULL.
          val _tmpCloudUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfCloudUploadedAt)) {
            _tmpCloudUploadedAt = null
          } else {
            _tmpCloudUploadedAt = _stmt.getLong(_columnIndexOfCloudUploadedAt)
          }
          val _tmpCloudError: String
          _tmpCloudError = _stmt.getText(_columnIndexOfCloudError)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          // Arguments are positional in BookEntity's constructor order, so reordering its
          // properties means reordering this call.
          _item = BookEntity(_tmpBookHash,_tmpTitle,_tmpFileName,_tmpFileType,_tmpLocalPath,_tmpSizeBytes,_tmpSha256,_tmpImportedAt,_tmpUpdatedAt,_tmpCloudUploadedAt,_tmpCloudError,_tmpDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read or the column lookup throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun find(bookHash: String): BookEntity? {
    val _sql: String = "SELECT * FROM books WHERE bookHash = ? LIMIT 1"
    // Read-only and outside a transaction, and run once per call rather than observed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has a single placeholder, so the hash goes to index 1.
        _stmt.bindText(_argIndex, bookHash)
        val _columnIndexOfBookHash: Int = getColumnIndexOrThrow(_stmt, "bookHash")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileType: Int = getColumnIndexOrThrow(_stmt, "fileType")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCloudUploadedAt: Int = getColumnIndexOrThrow(_stmt, "cloudUploadedAt")
        val _columnIndexOfCloudError: Int = getColumnIndexOrThrow(_stmt, "cloudError")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: BookEntity?
        if (_stmt.step()) {
          val _tmpBookHash: String
          _tmpBookHash = _stmt.getText(_columnIndexOfBookHash)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpFileType: String
          _tmpFileType = _stmt.getText(_columnIndexOfFileType)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCloudUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfCloudUploadedAt)) {
            _tmpCloudUploadedAt = null
          } else {
            _tmpCloudUploadedAt = _stmt.getLong(_columnIndexOfCloudUploadedAt)
          }
          val _tmpCloudError: String
          _tmpCloudError = _stmt.getText(_columnIndexOfCloudError)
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
          _result = BookEntity(_tmpBookHash,_tmpTitle,_tmpFileName,_tmpFileType,_tmpLocalPath,_tmpSizeBytes,_tmpSha256,_tmpImportedAt,_tmpUpdatedAt,_tmpCloudUploadedAt,_tmpCloudError,_tmpDeleted,_tmpDeletedAt)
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
   * Runs as a write transaction; a hash with no row matches nothing and changes nothing, without
   * raising an error.
   */
  public override suspend fun markUploaded(bookHash: String, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE books SET cloudUploadedAt = ?, cloudError = '', updatedAt = ? WHERE bookHash = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The same at fills positions 1 and 2, so at = 5000 sets both cloudUploadedAt and updatedAt
      // to 5000.
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, at)
      _argIndex = 3
      _stmt.bindText(_argIndex, bookHash)
      // One step executes the UPDATE, and its Boolean result is ignored because an UPDATE returns
      // no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores message in cloudError and moves updatedAt, but leaves cloudUploadedAt unchanged, so an
   * earlier successful upload time survives a later failure.
   */
  public override suspend fun markCloudError(
    bookHash: String,
    message: String,
    at: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE books SET cloudError = ?, updatedAt = ? WHERE bookHash = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bind order follows the placeholders: message, then at, then the hash in the WHERE clause.
      _stmt.bindText(_argIndex, message)
      _argIndex = 2
      _stmt.bindLong(_argIndex, at)
      _argIndex = 3
      _stmt.bindText(_argIndex, bookHash)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are required because every column maps directly to String, Long, Long? or
     * Boolean and is converted inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
