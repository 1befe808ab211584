/*
 * Drives the reader under Robolectric on a generated EPUB and checks each annotation feature both
 * on screen and in the rows of a StudyDb opened under the name study.db. Before each test the book
 * is picked and its first chapter shown, and only then is that database handle built; it is closed
 * after each test. Rows change some time after a tap, so tests poll the DAOs inside waitUntil with
 * runBlocking before asserting on them, always keyed by the hash of the stored book file.
 */
package com.obvinor

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import com.obvinor.data.StudyDb
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Highlights, bookmarks, search and the highlights screen, from the reader. */
@RunWith(RobolectricTestRunner::class)
class AnnotationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var db: StudyDb
    /**
     * Key for the DAO queries: the name of the one file under filesDir/books without its .epub
     * suffix; single() throws unless exactly one book file is there.
     */
    private val hash get() = rule.activity.filesDir.resolve("books").listFiles()!!.single().name.removeSuffix(".epub")

    @Before
    fun openBook() {
        rule.pick(rule.activity, writeTestEpub(tmp.root))
        rule.waitForText("Chapter One")
        db = Room.databaseBuilder(rule.activity, StudyDb::class.java, "study.db").build()
    }

    @After
    fun closeDb() = db.close()

    @Test
    fun tappingASentenceTogglesItsHighlight() {
        val sentence = "Paragraph 2 opens with a plain sentence."
        rule.tap(sentence)
        // The first tap adds a live row; the single() that follows also proves no second row,
        // tombstoned or not, was written.
        rule.waitUntil(5_000) { runBlocking { db.highlights().allIncludingTombstones(hash) }.any { !it.deleted } }
        val row = runBlocking { db.highlights().allIncludingTombstones(hash) }.single()
        assertEquals(sentence, row.text)
        assertEquals("key", row.category)
        assertEquals("The Test Book", row.bookTitle)
        assertTrue(row.colorHex.matches(Regex("#[0-9a-f]{6}")))
        // A second tap on the same sentence tombstones that same row and a third revives it, so
        // the table holds one row throughout.
        rule.tap(sentence)
        rule.waitUntil(5_000) { runBlocking { db.highlights().allIncludingTombstones(hash) }.single().deleted }
        rule.tap(sentence)
        rule.waitUntil(5_000) { !runBlocking { db.highlights().allIncludingTombstones(hash) }.single().deleted }
    }

    @Test
    fun aBookmarkIsListedJumpedToAndRemoved() {
        // Two turns from card 1 put the bookmark on card 3; turning back and checking card 1 makes
        // the later jump observable.
        repeat(2) { rule.turnPage() }
        rule.tap("Bookmark")
        rule.waitForText("Bookmarked")
        repeat(2) { rule.turnPage(forward = false) }
        assertEquals(1, rule.cardProgress().first)
        rule.tap("Bookmarks")
        val label = "It closes with another sentence about item 6."
        // The entry is labelled with a sentence from card 3, which card 1 does not show, so one
        // matching node means the list shows it once.
        rule.waitUntil(5_000) { rule.texts().count { it == label } == 1 }
        rule.tap(label)
        rule.waitUntil(5_000) { rule.cardProgress().first == 3 }
        rule.tap("Bookmarks")
        rule.tap("Remove")
        rule.waitForText("No bookmarks yet.")
        // Removing keeps the row as a tombstone with deletedAt set instead of deleting it.
        val row = runBlocking { db.bookmarks().allIncludingTombstones(hash) }.single()
        assertTrue(row.deleted)
        assertTrue(row.deletedAt != null)
    }

    @Test
    fun searchListsHitsAndJumpsToTheirCard() {
        rule.tap("Search")
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("z")
        rule.waitForIdle()
        // With only "z" typed no hit count is shown; the count appears once the query reads
        // "zebra".
        assertTrue(rule.texts().none { it.endsWith("found") })
        field.performTextInput("ebra")
        rule.waitForText("1 found")
        rule.tap("Ch 2: The zebra crossed the road.")
        rule.waitForText("The zebra crossed the road.")
        rule.onNodeWithText("The zebra crossed the road.").assertIsDisplayed()
    }

    @Test
    fun highlightsScreenFiltersKeepsANoteAndExports() {
        val sentence = "Paragraph 1 opens with a plain sentence."
        rule.tap(sentence)
        rule.waitUntil(5_000) { runBlocking { db.highlights().count(hash) } == 1 }
        rule.tap("Highlights")
        rule.waitForText("Key 1")
        // The filter chips carry counts: one Key highlight and no Note ones.
        rule.tap("Note 0")
        rule.waitForText("Nothing tagged Note.")
        rule.tap("Key 1")
        rule.tap(sentence)
        rule.onNode(hasSetTextAction()).performTextInput("Remember this one.")
        rule.waitUntil(10_000) { runBlocking { db.highlights().allIncludingTombstones(hash) }.single().note == "Remember this one." }
        rule.tap("Export")
        // Export starts a chooser; the share intent with the Markdown text travels inside its
        // EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("## The Test Book") && text.contains("- **Key**: $sentence") && text.contains("Note: Remember this one."))
        rule.tap("‹ Back")
        rule.waitForText("Bookmark")
    }
}
