/*
 * Checks EpubParser against a generated test book (title, hash, version, spine, typed blocks,
 * figures, sentences) and the helpers beside it: href resolution, running-head detection,
 * Profiles, Segmenter, Script and SentenceId. Only the first test writes a file, into the per-test
 * temporary folder; the rest call functions on literals.
 */
package com.obvinor.epub

import com.obvinor.writeTestEpub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class EpubStructureTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun parsesTitleSpineBlocksFiguresAndSentences() {
        val file = writeTestEpub(tmp.root, title = "Structured")
        val book = EpubParser.parse(file)
        assertEquals("Structured", book.title)
        assertEquals(EpubParser.contentHash(file), book.contentHash)
        // The hash carries a "sha256:" tag followed by 64 lowercase hex digits, the 32-byte
        // digest.
        assertTrue(book.contentHash.matches(Regex("sha256:[0-9a-f]{64}")))
        assertEquals("3.0", book.version)
        assertEquals(2, book.spineCount)
        // Spine hrefs come back as full archive paths, in reading order.
        assertEquals(listOf("OEBPS/text/ch1.xhtml", "OEBPS/text/ch2.xhtml"), book.docs.map { it.href })
        val head = book.docs[0].blocks.first()
        assertEquals(BlockType.HEAD to 1, head.type to head.level)
        val figure = book.docs[0].blocks.single { it.type == BlockType.FIG }
        assertEquals(listOf("OEBPS/images/square.png"), figure.srcs)
        assertEquals(1, book.figures)
        assertEquals(1, book.figuresWithCaption)
        // Twelve two-sentence paragraphs; headings and figures carry no sentences.
        assertEquals(24, book.docs[0].sentences.size)
        assertEquals(listOf("The zebra crossed the road.", "Nothing else happened."), book.docs[1].sentences)
    }

    @Test
    fun hrefsResolveAgainstTheirDocumentAndDropFragments() {
        // Resolution is relative to the base document's folder, so "../" from OEBPS reaches the
        // archive root, and the "#f" fragment is dropped.
        assertEquals("img/a.png", EpubParser.resolve("OEBPS/content.opf", "../img/a.png#f"))
        assertEquals("OEBPS/text/b.xhtml", EpubParser.resolve("OEBPS/content.opf", "text/./b.xhtml"))
    }

    @Test
    fun runningHeadsNeedAPageNumberAndSpacedLetters() {
        // Only the first string counts as a running head; spaced capitals without a leading page
        // number, or a number followed by ordinary words, do not.
        assertTrue(EpubParser.isRunningHead("4 0 2 T H E  F A C E S"))
        assertTrue(!EpubParser.isRunningHead("T H E  E N D"))
        assertTrue(!EpubParser.isRunningHead("12 ordinary words"))
    }

    @Test
    fun profilesFollowTheClassesSeen() {
        assertEquals(Profiles.CALIBRE, Profiles.detect(listOf("calibre1", "calibre2", "note")))
        // Two calibre classes select CALIBRE, but one alone stays DEFAULT, as does an empty list.
        assertEquals(Profiles.DEFAULT, Profiles.detect(listOf("calibre1", "note")))
        assertEquals(Profiles.MCGRAW_HILL, Profiles.detect(listOf("book2_NLtable")))
        assertEquals(Profiles.DEFAULT, Profiles.detect(emptyList()))
        assertEquals("book2_x", Profiles.normalizeClass("ch3_book2_x"))
    }

    @Test
    fun sentencesSurviveAbbreviationsInitialsAndDecimals() {
        // Periods after titles, initials and abbreviations, and inside 3.14, do not end a
        // sentence; the one before "Then" does.
        assertEquals(
            listOf("Dr. Smith met J. Doe in the U.S. at 3.14 p.m. sharp.", "Then they left."),
            Segmenter.segment("Dr. Smith met J. Doe in the U.S. at 3.14 p.m. sharp. Then they left."),
        )
        assertEquals(listOf("1. Buy milk."), Segmenter.segment("1. Buy milk."))
        assertEquals(emptyList<String>(), Segmenter.segment("   "))
    }

    @Test
    fun scriptIsCjkAboveThirtyPercentOfLetters() {
        // Six CJK characters against two Latin letters is 75 percent; "abcdefg中文" is 2 of 9, about
        // 22 percent, below the 30 percent line; text with no letters is Latin.
        assertEquals(Script.CJK, Script.detect("这是中文句子 ab"))
        assertEquals(Script.LATIN, Script.detect("abcdefg中文"))
        assertEquals(Script.LATIN, Script.detect("123 !!"))
    }

    @Test
    fun sentenceIdsEncodeSpineAndOrdinal() {
        val id = SentenceId.of(3, 42)
        // Ids pack the spine index times one million plus the ordinal: 3 × 1,000,000 + 42 =
        // 3,000,042.
        assertEquals(3_000_042L, id)
        assertEquals(3 to 42, SentenceId.spineIndex(id) to SentenceId.ordinal(id))
    }
}
