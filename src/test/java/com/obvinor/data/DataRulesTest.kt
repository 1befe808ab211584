/*
 * Plain JVM unit tests of the data layer's pure rules: the per-sentence sync merge for highlights
 * and bookmarks, the sync status texts, the JSON forms, the recent-books list and the latest edit
 * clock. The highlight and bookmark builders vary only the sentence id, the edit clock and the
 * deleted flag, so each assertion shows how those fields alone decide the outcome.
 */
package com.obvinor.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataRulesTest {
    /**
     * All rows share book h; at is the edit clock the merge compares and, for a deleted row, also
     * its deletion time.
     */
    private fun highlight(id: Long, at: Long, deleted: Boolean = false) =
        HighlightEntity("h", id, "T", "key", "#112233", "theme", "text $id", "", 1L, at, deleted, if (deleted) at else null)

    /**
     * A bookmark in book h at the given sentence, with at as its edit clock.
     */
    private fun bookmark(id: Long, at: Long) = BookmarkEntity("h", id, 0, "label $id", 1L, at)

    @Test
    fun mergeTakesTheNewerRowPerSentenceAndNeitherOnATie() {
        // Sentence 1: remote 20 beats local 10, so its deletion applies locally; 2: local 30 beats
        // 25 and is pushed; 3 is local only and pushed; 4 is remote only and applied; 5 ties at 7
        // and lands in neither list.
        val local = listOf(highlight(1, 10), highlight(2, 30), highlight(3, 5), highlight(5, 7))
        val remote = listOf(highlight(1, 20, deleted = true), highlight(2, 25), highlight(4, 1), highlight(5, 7))
        val merged = SyncMerge.merge(local, remote)
        assertEquals(listOf(1L, 4L), merged.applyLocally.map { it.sentenceId })
        assertEquals(listOf(2L, 3L), merged.push.map { it.sentenceId })
        // Bookmark 1 is newer remotely (3 over 2) and bookmark 2 exists only remotely, so both
        // apply locally and nothing is pushed.
        val marks = SyncMerge.mergeBookmarks(listOf(bookmark(1, 2)), listOf(bookmark(1, 3), bookmark(2, 1)))
        assertEquals(listOf(1L, 2L) to emptyList<Long>(), marks.applyLocally.map { it.sentenceId } to marks.push.map { it.sentenceId })
    }

    @Test
    fun failureTextNamesTheCause() {
        // The status code is found in the message despite the lowercase prefix and trailing space.
        assertEquals("Sync failed: check the shared Cloudflare token.", syncFailureText(IllegalStateException("sync failed: HTTP 401 ")))
        assertEquals("Sync failed: check the Cloudflare sync URL.", syncFailureText(IllegalStateException("HTTP 404")))
        assertEquals("Sync failed: Cloudflare is reachable but returned a server error.", syncFailureText(IllegalStateException("HTTP 503")))
        assertEquals("Sync failed: no network or the sync URL host cannot be reached.", syncFailureText(UnknownHostException("x")))
        assertEquals("Sync failed: network timeout. Try again when the connection is steady.", syncFailureText(SocketTimeoutException()))
        // A URL with no protocol is reported as needing https.
        assertEquals("Sync failed: sync URL must start with https://.", syncFailureText(java.net.MalformedURLException("no protocol: x")))
        // An exception without a message gets the generic text, while one with a message shows it
        // after the prefix.
        assertEquals("Sync failed: unknown error.", syncFailureText(RuntimeException()))
        assertEquals("Sync failed: disk full", syncFailureText(RuntimeException("disk full")))
        // Report(2, 1) reads as pushed 2, pulled 1.
        assertEquals("Synced: pushed 2, pulled 1", syncSuccessText("Synced", SyncService.Report(2, 1)))
    }

    @Test
    fun jsonFormsRoundTripAndFillDefaults() {
        val rows = listOf(highlight(1, 10), highlight(2, 20, deleted = true))
        // Encoding then decoding returns equal rows, deleted flag and deletion time included.
        assertEquals(rows, HighlightJson.decode(HighlightJson.encode(rows)))
        // Missing fields take defaults, while the entry with an empty bookHash and the bare number
        // are dropped.
        assertEquals(
            listOf(HighlightEntity("b", 0, "", "key", "#000000", "", "", "", 0, 0)),
            HighlightJson.decode("""{"highlights":[{"bookHash":"b"},{"bookHash":""},3]}"""),
        )
        val marks = listOf(bookmark(4, 9).copy(deleted = true, deletedAt = 9))
        // Bookmarks round-trip through an array placed under bookmarks; a document without that
        // key decodes to an empty list.
        assertEquals(marks, BookmarkJson.decode(JSONObject().put("bookmarks", BookmarkJson.encodeArray(marks)).toString()))
        assertEquals(emptyList<BookmarkEntity>(), BookmarkJson.decode("{}"))
        // A state round-trips under readingState; an empty bookHash decodes to null, and a null
        // state encodes to null.
        val state = ReadingStateEntity("b", "T", 2, 2_000_003, 99)
        assertEquals(state, ReadingStateJson.decode(JSONObject().put("readingState", ReadingStateJson.encode(state))))
        assertNull(ReadingStateJson.decode(JSONObject("""{"readingState":{"bookHash":""}}""")))
        assertNull(ReadingStateJson.encode(null))
    }

    @Test
    fun recentBooksKeepTheNewestFirstWithinTheLimit() {
        var list = emptyList<RecentBook>()
        (1..14).forEach { list = rememberRecentBook(list, "Book $it", "u$it", it.toLong()) }
        assertEquals(12, list.size)
        assertEquals("u14", list.first().uri)
        // Re-adding u5 moves it to the front under its new title without growing the list, so the
        // URI identifies an entry.
        list = rememberRecentBook(list, "Again", "u5", 100)
        assertEquals("Again" to 12, list.first().title to list.size)
        // Forgetting by URI removes exactly one entry, 12 to 11.
        assertEquals(11, forgetRecentBook(list, "u5").size)
    }

    @Test
    fun latestEditClockSpansHighlightsAndBookmarks() {
        // The result is the largest clock across both lists: the bookmark's 30 beats the
        // highlight's 10; two empty lists give null.
        assertEquals(30L, latestSyncEditClock(listOf(highlight(1, 10)), listOf(bookmark(1, 30))))
        assertNull(latestSyncEditClock(emptyList(), emptyList()))
    }
}
