/*
 * Room database for study data across four entities, with their DAOs and hand-written steps that
 * upgrade an existing file from schema version 1 to 8. Each Migration runs SQL for one version
 * step, and Room chains them in order when it opens an older database, so a later step can rely on
 * tables and columns that earlier steps created. The migrations take effect only when they are
 * passed to the database builder. With exportSchema off, no schema JSON is written.
 */
package com.obvinor.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [BookmarkEntity::class, BookEntity::class, ReadingStateEntity::class, HighlightEntity::class],
    version = 8,
    exportSchema = false,
)
/**
 * Room generates the implementation. Whenever an entity's columns change, version must rise and a
 * Migration for that step must be added.
 */
abstract class StudyDb : RoomDatabase() {
    abstract fun bookmarks(): BookmarkDao
    abstract fun books(): BookDao
    abstract fun readingStates(): ReadingStateDao
    abstract fun highlights(): HighlightDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a DEFAULT to add a NOT NULL column, so existing highlight rows get
                // an empty title.
                db.execSQL("ALTER TABLE highlights ADD COLUMN bookTitle TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE highlights ADD COLUMN note TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Names, types and keys must match the entity as Room expects it, or schema
                // validation fails when the database opens. updatedAt, deleted and deletedAt
                // come with MIGRATION_4_5.
                db.execSQL("""CREATE TABLE IF NOT EXISTS bookmarks (
                       bookHash TEXT NOT NULL,
                       sentenceId INTEGER NOT NULL,
                       docIndex INTEGER NOT NULL,
                       label TEXT NOT NULL,
                       createdAt INTEGER NOT NULL,
                       PRIMARY KEY(bookHash, sentenceId)
                    )""")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE bookmarks ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE bookmarks ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
                // There is no NOT NULL here, so existing rows read deletedAt as null.
                db.execSQL("ALTER TABLE bookmarks ADD COLUMN deletedAt INTEGER")
                // Rows that existed before this step get updatedAt backfilled from createdAt, so
                // they carry a real timestamp instead of the 0 default.
                db.execSQL("UPDATE bookmarks SET updatedAt = createdAt WHERE updatedAt = 0")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // With IF NOT EXISTS, this step succeeds even if the table is already there, but
                // Room's validation still checks the table's shape when the database opens.
                db.execSQL("""CREATE TABLE IF NOT EXISTS books (
                       bookHash TEXT NOT NULL,
                       title TEXT NOT NULL,
                       fileName TEXT NOT NULL,
                       fileType TEXT NOT NULL,
                       localPath TEXT NOT NULL,
                       sizeBytes INTEGER NOT NULL,
                       sha256 TEXT NOT NULL,
                       importedAt INTEGER NOT NULL,
                       updatedAt INTEGER NOT NULL,
                       cloudUploadedAt INTEGER,
                       cloudError TEXT NOT NULL DEFAULT '',
                       deleted INTEGER NOT NULL DEFAULT 0,
                       deletedAt INTEGER,
                       PRIMARY KEY(bookHash)
                    )""")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The columns match ReadingStateEntity one for one, and bookHash is the only key,
                // so each book has at most one row.
                db.execSQL("""CREATE TABLE IF NOT EXISTS reading_state (
                       bookHash TEXT NOT NULL,
                       bookTitle TEXT NOT NULL,
                       docIndex INTEGER NOT NULL,
                       sentenceId INTEGER NOT NULL,
                       updatedAt INTEGER NOT NULL,
                       PRIMARY KEY(bookHash)
                    )""")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The unique index BookEntity declares, which MIGRATION_5_6 left out.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_books_sha256 ON books (sha256)")
            }
        }
    }
}
