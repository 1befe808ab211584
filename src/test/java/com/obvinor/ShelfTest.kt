/*
 * Drives the launched main activity through Compose UI checks of the shelf: its fixed labels,
 * opening picked EPUB, Markdown, PDF and text files, the recent-books list and the article search.
 * Each test gets a fresh activity from the Android Compose rule and works through the tap, pick,
 * exists and waitForText helpers, with back() returning to the shelf. The EPUB test also opens the
 * app's Room database by its file name to read the row saved for the picked book, keyed by the
 * stored file's name without its extension.
 */
package com.obvinor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obvinor.data.StudyDb
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs MainActivity on the local JVM, so the system picker is answered through shadows
 * rather than a real chooser.
 */
@RunWith(RobolectricTestRunner::class)
class ShelfTest {
    /**
     * Launches MainActivity before each test; rule.activity is the instance that pick() delivers
     * results to.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Gives each test a new directory for its source files, so files picked in one test are gone
     * by the next.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Used after a file is open; callers then wait for a shelf label before checking the shelf.
     */
    private fun back() = rule.tap("‹ Shelf")

    @Test
    fun startShowsTheShelf() {
        // The assertion message is the label itself, so a failure names the label that is missing.
        listOf("Study Reader", "Open book", "Check update", "Oliver Kell Articles (4)", "Getting Started", "Practice")
            .forEach { assertTrue(it, rule.exists(it)) }
    }

    @Test
    fun pickedEpubOpensUnderItsTitleAndIsStoredAndRemembered() {
        // writeTestEpub names the file test-book.epub and titles it The Test Book, which the
        // assertions below rely on.
        rule.pick(rule.activity, writeTestEpub(tmp.root))
        // Chapter One is the test book's first heading, so seeing it means the book has opened.
        rule.waitForText("Chapter One")
        assertTrue(rule.exists("The Test Book"))
        // single() fails unless exactly one file was copied into filesDir/books.
        val stored = File(rule.activity.filesDir, "books").listFiles()!!.single()
        assertTrue(stored.name.startsWith("sha256:") && stored.name.endsWith(".epub"))
        // Opens the app's own study.db rather than an in-memory one, to read what the app wrote;
        // the key is the stored name minus .epub.
        val row = runBlocking {
            Room.databaseBuilder(ApplicationProvider.getApplicationContext(), StudyDb::class.java, "study.db").build()
                .books().find(stored.name.removeSuffix(".epub"))
        }
        // The title comes from the package's dc:title, while fileName keeps the picked file's
        // name.
        assertEquals("The Test Book", row?.title)
        assertEquals("test-book.epub", row?.fileName)
        back()
        // After going back, Recent Books lists the book by its title, not its file name.
        rule.waitForText("Recent Books")
        assertTrue(rule.exists("The Test Book"))
    }

    @Test
    fun pickedMarkdownOpensAsMarkdown() {
        val md = File(tmp.root, "Field Notes.md").apply { writeText("# Field Notes\n\nFirst **bold** line.\n\n> A quoted thought.\n") }
        rule.pick(rule.activity, md)
        rule.waitForText("A quoted thought.")
        // The bold markers must not show; the line reads as one plain text.
        assertTrue(rule.exists("First bold line."))
    }

    @Test
    fun pdfIsRefusedAndAFailedFileCanBePickedAgain() {
        // Only a PDF header is written, and the refusal is matched as a substring of the shown
        // message.
        rule.pick(rule.activity, File(tmp.root, "paper.pdf").apply { writeText("%PDF-1.4") })
        rule.waitForText("PDF is not supported", substring = true)
        // later.txt does not exist yet, so this pick must fail to open.
        val later = File(tmp.root, "later.txt")
        rule.pick(rule.activity, later)
        rule.waitForText("Could not open", substring = true)
        // Writing the file and picking the same path again must open it, so an earlier failure
        // does not block a retry.
        later.writeText("Now the file is here.")
        rule.pick(rule.activity, later)
        rule.waitForText("Now the file is here.")
    }

    @Test
    fun recentEntryReopensUnderItsTitleAndRemoveDropsIt() {
        // The Markdown has no heading, so its recent entry is titled notes, the file name without
        // .md.
        rule.pick(rule.activity, File(tmp.root, "notes.md").apply { writeText("Plain words here.") })
        rule.waitForText("Plain words here.")
        back()
        rule.waitForText("Recent Books")
        rule.tap("notes")
        rule.waitForText("Plain words here.")
        assertTrue(rule.exists("notes"))
        back()
        rule.waitForText("Recent Books")
        // No text on the shelf may show the hash-based stored name.
        assertFalse(rule.exists("sha256", substring = true))
        // With the only entry removed, the Recent Books heading must disappear within five
        // seconds.
        rule.tap("Remove")
        rule.waitUntil(5_000) { !rule.exists("Recent Books") }
    }

    @Test
    fun articleSearchFiltersByTitleOrGroupAndAnArticleOpens() {
        // The search field is found by its placeholder text.
        val field = rule.onNodeWithText("Search article titles")
        // The lowercase query keeps A Review Routine and hides Getting Started.
        field.performTextInput("practice")
        rule.waitForIdle()
        assertTrue(rule.exists("A Review Routine"))
        assertFalse(rule.exists("Getting Started"))
        field.performTextReplacement("zzz")
        rule.waitForText("No matching articles.")
        // A query of two spaces shows the articles again, so a blank query filters nothing.
        field.performTextReplacement("  ")
        rule.waitForText("Getting Started")
        rule.tap("Taking Notes")
        rule.waitForText("A highlight is a start, not an end.")
        // No raw # marker may reach the screen once the article is open.
        assertFalse(rule.exists("#", substring = true))
    }
}
