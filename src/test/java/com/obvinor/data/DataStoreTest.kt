/*
 * Robolectric tests of the stores, each over a fresh in-memory Room database closed after the
 * test: highlight toggling with tombstones and rising clocks, migration from a hand-built version
 * 3 file, ReaderPrefs clamping, prepareBook's stored copy and recent entry, and SyncService
 * against a local StudyServer. Suspending DAO calls run inside runBlocking. The sync test opens a
 * second in-memory database as another device sharing the same server, then syncs the first again
 * to see what comes back.
 */
package com.obvinor.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obvinor.prepareBook
import com.obvinor.text.ReaderFileType
import com.obvinor.ui.Category
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StudyServer

/** The stores the jobs rest on: Room through StudyDb_Impl, the preferences and the sync round trip. */
@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    /**
     * Holds the source files handed to prepareBook.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Room rejects main-thread queries unless allowed, and the test thread runs them directly.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, StudyDb::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun toggleWritesTombstonesAndRevivesWithRisingClocks() = runBlocking {
        // The repository reads its clock through this lambda, so the test moves time by assigning
        // clock.
        var clock = 1000L
        val repo = HighlightRepository(db.highlights()) { clock }
        suspend fun toggle(category: Category) = repo.toggle("h", "T", 7L, category, "#ffcc00", "theme", "A sentence.")
        // The first toggle creates the highlight at clock 1000.
        toggle(Category.KEY)
        // The note is stored trimmed, as the later check for kept shows.
        repo.updateNote("h", 7L, "  kept  ")
        // Toggling the same category again deletes the highlight but leaves a tombstone row.
        toggle(Category.KEY)
        var row = db.highlights().allIncludingTombstones("h").single()
        assertTrue(row.deleted)
        // The clock still reads 1000, yet the deletion is stamped 1001, one above the earlier
        // stamp, so stamps never repeat.
        assertEquals(1001L to 1001L, row.updatedAt to row.deletedAt)
        // count leaves out tombstones.
        assertEquals(0, repo.count("h"))
        // Moving the clock back to 500 still stamps the revival 1002, one above 1001, while
        // createdAt keeps 1000 and the note survives the deletion.
        clock = 500L
        toggle(Category.KEY)
        row = db.highlights().allIncludingTombstones("h").single()
        assertEquals(listOf(false, 1002L, 1000L), listOf(row.deleted, row.updatedAt, row.createdAt))
        assertEquals("kept", row.note)
        // Toggling a different category on a live highlight switches its category rather than
        // deleting it.
        toggle(Category.RULE)
        assertEquals("rule", db.highlights().allIncludingTombstones("h").single().category)
        assertEquals(1, repo.byCategory(Category.RULE).size)
    }

    @Test
    fun aVersion3DatabaseMigratesAndKeepsItsHighlights() = runBlocking {
        // Builds a version 3 file by hand with plain SQLite: the highlights table plus one row
        // that has a note.
        context.openOrCreateDatabase("old.db", 0, null).use {
            it.execSQL("CREATE TABLE highlights (bookHash TEXT NOT NULL, sentenceId INTEGER NOT NULL, category TEXT NOT NULL, colorHex TEXT NOT NULL, themeId TEXT NOT NULL, text TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, deleted INTEGER NOT NULL, deletedAt INTEGER, bookTitle TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '', PRIMARY KEY(bookHash, sentenceId))")
            it.execSQL("INSERT INTO highlights VALUES ('h', 7, 'key', '#ffcc00', 'theme', 'A sentence.', 1, 1, 0, NULL, 'T', 'kept')")
            it.version = 3
        }
        // StudyDb.run brings the migration constants into scope; Room chains them from version 3,
        // so the earlier migrations are not applied.
        val old = StudyDb.run {
            Room.databaseBuilder(context, StudyDb::class.java, "old.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8).build()
        }
        try {
            // The migrated row must keep its note.
            assertEquals("kept", old.highlights().allIncludingTombstones("h").single().note)
        } finally {
            old.close()
        }
    }

    @Test
    fun readerPrefsClampOnWriteAndNormaliseOnRead() {
        val prefs = ReaderPrefs(context)
        // Out-of-range writes are clamped: 40 becomes 32, 10 becomes 80 and 0.95 becomes 0.8.
        prefs.fontSize = 40f
        prefs.readingWpm = 10f
        prefs.splitFraction = 0.95f
        // The unknown style and orientation read back as text and system, while the known family
        // stays.
        prefs.highlightStyle = "glow"
        prefs.orientation = "sideways"
        prefs.fontFamily = "atkinson"
        assertEquals(listOf(32f, 80f, 0.8f), listOf(prefs.fontSize, prefs.readingWpm, prefs.splitFraction))
        assertEquals(listOf("text", "system", "atkinson"), listOf(prefs.highlightStyle, prefs.orientation, prefs.fontFamily))
        // A negative document index reads back as 0, and b's anchor reads -1.
        prefs.setDocIndex("b", -3)
        assertEquals(0 to -1L, prefs.docIndex("b") to prefs.anchor("b"))
        // A size stored under typographySchema 0 is ignored, so a new ReaderPrefs reads 18 rather
        // than 30.
        context.getSharedPreferences("reader", 0).edit().putInt("typographySchema", 0).putFloat("fontSize", 30f).commit()
        assertEquals(18f, ReaderPrefs(context).fontSize)
    }

    @Test
    fun preparedBooksGetSafeNamesAndOneStoredCopy() = runBlocking {
        val recents = RecentBooks(context)
        val source = File(tmp.root, "in.md").apply { writeText("# Heading\n\nBody.") }
        // The display name's slash, colon and question mark each become an underscore in fileName,
        // while the title keeps them and only drops the extension.
        val (book, upload) = prepareBook(context, db.books(), recents, source, "a/b:c?.md", ReaderFileType.MARKDOWN)
        val row = db.books().find(book.contentHash)!!
        assertEquals("a_b_c_.md", row.fileName)
        assertEquals("markdown", row.fileType)
        // The copy is named by content hash with the .md extension under filesDir/books.
        assertEquals(File(context.filesDir, "books/${book.contentHash}.md").absolutePath, row.localPath)
        assertEquals("a/b:c?", book.title)
        // The returned upload points at that stored copy.
        assertEquals(upload.file.absolutePath, row.localPath)
        // Preparing the stored copy again, with the same content and title, adds no second file
        // and no second recent entry.
        prepareBook(context, db.books(), recents, upload.file, upload.file.name, ReaderFileType.MARKDOWN)
        assertEquals(listOf("a/b:c?"), recents.list().map { it.title })
        assertEquals(1, File(context.filesDir, "books").listFiles()!!.size)
    }

    @Test
    fun syncCountsBothWaysAndTheNewerReadingStateWins() = runBlocking {
        val server = StudyServer(0, "secret").start()
        try {
            val url = "http://127.0.0.1:${server.port}"
            val service = SyncService(db.highlights(), db.bookmarks(), db.readingStates(), SyncClient(url, "secret"))
            // One highlight and one reading state exist locally, so the first sync pushes 2 and
            // pulls nothing.
            db.highlights().upsert(HighlightEntity("h", 1, "T", "key", "#000000", "t", "One.", "", 1, 5))
            db.readingStates().upsert(ReadingStateEntity("h", "T", 0, 1, 50))
            assertEquals(SyncService.Report(2, 0), service.syncBook("h"))
            // The server now holds both; a newer remote state and a new remote bookmark come back.
            val other = Room.inMemoryDatabaseBuilder(context, StudyDb::class.java).allowMainThreadQueries().build()
            other.bookmarks().upsert(BookmarkEntity("h", 9, 1, "Nine", 60, 60))
            other.readingStates().upsert(ReadingStateEntity("h", "T", 1, 9, 70))
            // The second device pushes its bookmark and newer state (2) and pulls the one
            // highlight (1).
            assertEquals(SyncService.Report(2, 1), SyncService(other.highlights(), other.bookmarks(), other.readingStates(), SyncClient(url, "secret")).syncBook("h"))
            other.close()
            // Back on the first database, the bookmark and the newer state are pulled and nothing
            // is pushed; the state at 70 replaces the local one at 50.
            assertEquals(SyncService.Report(0, 2), service.syncBook("h"))
            assertEquals(70L, db.readingStates().find("h")!!.updatedAt)
            assertEquals(listOf(9L), db.bookmarks().allIncludingTombstones("h").map { it.sentenceId })
            // A wrong token makes the sync throw, with HTTP 401 in the message.
            val denied = runCatching { SyncService(db.highlights(), db.bookmarks(), db.readingStates(), SyncClient(url, "nope")).syncBook("h") }
            assertTrue(denied.exceptionOrNull()!!.message!!.contains("HTTP 401"))
        } finally {
            server.stop()
        }
    }
}
