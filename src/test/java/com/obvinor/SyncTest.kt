/*
 * Checks book upload and highlight and bookmark sync between repeated fresh installs of the app
 * and a local StudyServer started with port 0 and reached through its reported port. Before each
 * test the server starts with the token secret and the test EPUB is written. install() wipes the
 * database, the named preferences and stored books, then runs the test body inside a launched
 * MainActivity. setSync fills the sync fields in the reader's Aa panel, db() opens the app's own
 * database file for one query, and hash reads the book's key from the single stored EPUB's name.
 */
package com.obvinor

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvinor.data.StudyDb
import com.obvinor.epub.EpubParser
import java.io.File
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StudyServer

/** Book upload and sync against the stubs/ server on this machine; each install is a fresh app. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    // The v2 rule queues the app's coroutines for the main thread: sync and upload resume from IO
    // threads, and the v1 rule ran those (and the recomposition they set off) on the IO thread itself.
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Holds the source EPUB written in startServer; the app copies picked files from here.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The application context outlives each activity, so clearing its database and preferences
     * resets the app between installs.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StudyServer
    private lateinit var epub: File
    /**
     * A getter because server is only assigned in startServer.
     */
    private val url get() = "http://127.0.0.1:${server.port}"

    @Before
    fun startServer() {
        // secret is the token the server accepts; a test that sets any other token expects a token
        // failure.
        server = StudyServer(0, "secret").start()
        epub = writeTestEpub(tmp.root)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs [block] in a fresh install: no database, preferences or stored books. */
    private fun install(block: (MainActivity) -> Unit) {
        // commit writes synchronously, so the cleared database, preferences and books are all gone
        // before the activity launches.
        context.deleteDatabase("study.db")
        listOf("reader", "sync", "recent_books").forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
        File(context.filesDir, "books").deleteRecursively()
        // onActivity runs block on the main thread with the live activity; use closes the
        // scenario, ending this install, once block returns.
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> scenario.onActivity(block) }
        // What the closed install left queued runs now, not inside the next install or test.
        rule.waitForIdle()
    }

    private fun openBook(activity: MainActivity) {
        rule.pick(activity, epub)
        rule.waitForText("Chapter One")
    }

    private fun setSync(syncUrl: String, token: String) {
        // The sync fields sit behind Aa; it is tapped only when they are not already showing.
        if (!rule.exists("Sync URL")) rule.tap("Aa")
        // performScrollTo brings each field into view before its whole text is replaced.
        rule.onNodeWithText("Sync URL").performScrollTo().performTextReplacement(syncUrl)
        rule.onNodeWithText("Sync token").performScrollTo().performTextReplacement(token)
    }

    /**
     * Opens a separate Room handle on study.db for one query and closes it even when the query
     * throws.
     */
    private fun <T> db(query: suspend (StudyDb) -> T): T {
        val db = Room.databaseBuilder(context, StudyDb::class.java, "study.db").build()
        return try { runBlocking { query(db) } } finally { db.close() }
    }

    /**
     * The lone stored .epub's name without extension is the book's key for database and server
     * lookups; single fails unless exactly one exists.
     */
    private val hash get() = File(context.filesDir, "books").listFiles()!!.single { it.extension == "epub" }.nameWithoutExtension

    @Test
    fun openingABookWithSyncSetUploadsIt() {
        install { activity ->
            rule.pick(activity, File(tmp.root, "first.md").apply { writeText("A first note.") })
            rule.waitForText("A first note.")
            // Sync is set only after the note is open, so the upload checked below belongs to the
            // EPUB opened next.
            setSync(url, "secret")
            rule.tap("‹ Shelf")
            openBook(activity)
            rule.waitUntil(10_000) { server.storedBook(hash) != null }
            val stored = server.storedBook(hash)!!
            // The server's copy must equal the source bytes, and its title header must hold the
            // package title.
            assertArrayEquals(epub.readBytes(), stored.bytes)
            assertEquals("The Test Book", stored.headers["X-book-title"])
            // The row's cloudUploadedAt is polled as well, since the server can hold the book
            // before the database records the upload.
            rule.waitUntil(5_000) { db { it.books().find(hash) }?.cloudUploadedAt != null }
            // A title outside ASCII travels percent-encoded as UTF-8.
            rule.tap("‹ Shelf")
            val notes = File(tmp.root, "Заметки.md").apply { writeText("Короткая заметка.") }
            // Computed from the source file, so the server can be polled before the stored copy's
            // name is known.
            val notesHash = EpubParser.contentHash(notes)
            rule.pick(activity, notes)
            rule.waitUntil(10_000) { server.storedBook(notesHash) != null }
            // The header is percent-decoded before comparison, and the expected title is the file
            // name without .md.
            assertEquals("Заметки", URLDecoder.decode(server.storedBook(notesHash)!!.headers["X-book-title"], "UTF-8"))
        }
    }

    @Test
    fun highlightsBookmarksAndDeletionsTravelBetweenInstalls() {
        // Tapping this sentence in the reader adds or removes its highlight, as the sync counts
        // below show.
        val sentence = "Paragraph 1 opens with a plain sentence."
        install { activity ->
            openBook(activity)
            // Bookmarked before sync is set, so the one sync the highlight sets off carries both.
            rule.tap("Bookmark")
            rule.waitForText("Bookmarked")
            setSync(url, "secret")
            rule.tap("Aa")
            rule.tap(sentence)
            // Pushed 2 is the bookmark plus the new highlight, carried by one sync.
            rule.waitForText("Synced: pushed 2, pulled 0")
        }
        // A second install has an empty database but the same server, so both rows come back as
        // pulled.
        install { activity ->
            openBook(activity)
            setSync(url, "secret")
            rule.tap("Sync now")
            rule.waitForText("Synced: pushed 0, pulled 2")
            // Only live rows are compared, and they must be exactly the one highlighted sentence.
            assertEquals(listOf(sentence), db { it.highlights().allIncludingTombstones(hash) }.filter { !it.deleted }.map { it.text })
            rule.tap("Aa")
            assertTrue(rule.exists("Bookmarked"))
            // Tapping the highlighted sentence again removes it, and that single change is pushed.
            rule.tap(sentence)
            rule.waitForText("Synced: pushed 1, pulled 0")
        }
        // A third install pulls both rows again, the highlight now in its deleted form.
        install { activity ->
            openBook(activity)
            setSync(url, "secret")
            rule.tap("Sync now")
            rule.waitForText("Synced: pushed 0, pulled 2")
            // The removed highlight comes back as a row marked deleted, not as a missing row.
            assertTrue(db { it.highlights().allIncludingTombstones(hash) }.single().deleted)
        }
    }

    @Test
    fun aWrongTokenAndAnUnreachableUrlSayWhy() {
        install { activity ->
            openBook(activity)
            setSync(url, "wrong")
            rule.tap("Sync now")
            rule.waitForText("Sync failed: check the shared Cloudflare token.")
            // A .invalid host never resolves, so the failure is the unreachable-host one.
            setSync("http://sync-host.invalid", "secret")
            rule.tap("Sync now")
            rule.waitForText("Sync failed: no network or the sync URL host cannot be reached.")
            // Failed syncs must leave the book's row in place.
            assertNotNull(db { it.books().find(hash) })
        }
    }
}
