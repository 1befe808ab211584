/*
 * Tests the reading rules under Robolectric: splitting a spine document into id-tagged pieces,
 * packing them into height-limited cards, finding a sentence's card, book progress and time left,
 * search, bookmark labels and the per-book image cache. Measuring with tenEach keeps card
 * capacities at multiples of ten.
 */
package com.obvinor.reader

import com.obvinor.epub.Block
import com.obvinor.epub.BlockType
import com.obvinor.epub.Script
import com.obvinor.epub.SpineDoc
import com.obvinor.writeTestEpub
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Spine index 1 makes ids start at 1,000,000; the RUNHEAD block yields no piece, so the six
     * blocks still give six consecutive ids.
     */
    private val doc = SpineDoc(
        "ch.xhtml", 1,
        listOf(
            Block(BlockType.HEAD, "Start", level = 1),
            Block(BlockType.PARA, "One. Two."),
            Block(BlockType.RUNHEAD, "4 T H E"),
            Block(BlockType.FIG, srcs = listOf("a.png"), caption = "Cap"),
            Block(BlockType.HEAD, "Next", level = 2),
            Block(BlockType.PARA, "Three."),
        ),
        emptyList(),
    )
    private val pieces = Paginator.pieces(doc, Script.LATIN)
    private val tenEach = object : Measurer { override fun heightOf(piece: Piece) = 10 }

    @Test
    fun piecesAreSentencesWithGaplessIdsAndFiguresKeepTheirSources() {
        assertEquals(listOf(1_000_000L, 1_000_001L, 1_000_002L, 1_000_003L, 1_000_004L, 1_000_005L), pieces.map { it.id })
        assertEquals(listOf("Start", "One.", "Two."), pieces.take(3).map { (it as Piece.Text).text })
        assertEquals(Piece.Figure(1_000_003L, listOf("a.png"), "Cap"), pieces[3])
    }

    @Test
    fun cardsFillGreedilyFiguresStandAloneAndTrailingHeadingsMoveOn() {
        // At height 20 a card holds two pieces: "Start" and "One." fill the first, "Two." stands
        // alone because the figure takes a card of its own, then "Next" and "Three.".
        val cards = Paginator.paginate(pieces, 4, 20, tenEach)
        assertEquals(
            listOf(listOf("Start", "One."), listOf("Two."), listOf("Cap"), listOf("Next", "Three.")),
            cards.map { c -> c.pieces.map { (it as? Piece.Text)?.text ?: (it as Piece.Figure).caption } },
        )
        assertEquals(listOf(0, 1, 2, 3), cards.map { it.index })
        assertEquals(setOf(4), cards.map { it.docIndex }.toSet())
        // A heading closing a card opens the next one instead.
        val headingLast = Paginator.paginate(pieces.filterNot { it is Piece.Figure }, 0, 40, tenEach)
        assertEquals(listOf(listOf(1_000_000L, 1_000_001L, 1_000_002L), listOf(1_000_004L, 1_000_005L)), headingLast.map { c -> c.pieces.map { it.id } })
    }

    @Test
    fun cardIndexForFindsTheCardHoldingASentenceAndClampsOutside() {
        val cards = Paginator.paginate(pieces, 0, 20, tenEach)
        // The split matches the height-20 case above, so "Two." sits on card 1; ids before the
        // first or past the last clamp to the ends, and an empty list gives 0.
        assertEquals(1, Paginator.cardIndexFor(cards, 1_000_002L))
        assertEquals(0, Paginator.cardIndexFor(cards, 5L))
        assertEquals(cards.lastIndex, Paginator.cardIndexFor(cards, 9_000_000L))
        assertEquals(0, Paginator.cardIndexFor(emptyList(), 3L))
    }

    @Test
    fun progressCountsCardsAcrossChapters() {
        val perDoc = listOf(4, 0, 6)
        // Card 2 of document 2 follows 4 + 0 + 2 = 6 earlier cards, making it the seventh and 60
        // percent of 10; the first card shows 1, an index past the end 100, no cards 0.
        assertEquals(7, bookCardOrdinal(perDoc, 2, 2))
        assertEquals(1, bookProgressPercent(perDoc, 0, 0))
        assertEquals(60, bookProgressPercent(perDoc, 2, 2))
        assertEquals(100, bookProgressPercent(perDoc, 2, 99))
        assertEquals(0, bookProgressPercent(emptyList(), 0, 0))
    }

    @Test
    fun timeLeftCountsRemainingWordsAtTheReadingSpeed() {
        val words = listOf(listOf(100, 200, 50), listOf(400))
        // Each inner list holds words per card: from card 1 that is 200 + 50 = 250, an index past
        // the end leaves the last card's 50, and the book adds the next chapter's 400 for 650.
        assertEquals(250, remainingWordsInChapter(words, 0, 1))
        assertEquals(50, remainingWordsInChapter(words, 0, 9))
        assertEquals(650, remainingWordsInBook(words, 0, 1))
        assertEquals(3, wordCount("don't stop-now • 42"))
        // 3600 words at 170 is about 21.2 minutes, shown rounded up as 22m; whole hours drop the
        // minutes, and zero words read "Done".
        assertEquals("22m left", timeLeftLabel(3600, 170))
        assertEquals("1h 1m left", timeLeftLabel(4880, 10))
        assertEquals("2h left", timeLeftLabel(72_000, 600))
        assertEquals("Done", timeLeftLabel(0, 200))
    }

    @Test
    fun searchNeedsTwoCharactersAndKeepsBookOrder() {
        val byDoc = listOf(pieces, emptyList(), listOf(Piece.Text(7L, "Start again", BlockType.PARA)))
        // The query is trimmed and matched without regard to case; hits come document by document,
        // and the empty middle document adds none.
        assertEquals(listOf(0 to 1_000_000L, 2 to 7L), searchBook(byDoc, "  sTaRt ").map { it.docIndex to it.piece.id })
        assertEquals(emptyList<BookSearchHit>(), searchBook(byDoc, " s "))
    }

    @Test
    fun bookmarkLabelsUseTheFirstTextOrTheChapter() {
        // The label skips the leading figure and collapses whitespace; a null card gives the
        // one-based chapter number, and long text is cut to 120 characters.
        val card = Card(0, 2, listOf(Piece.Figure(1L, emptyList(), null), Piece.Text(2L, "  Many \n spaces  ", BlockType.PARA)))
        assertEquals("Many spaces", bookmarkLabel(card, 2))
        assertEquals("Chapter 3", bookmarkLabel(null, 2))
        assertEquals(120, bookmarkLabel(Card(0, 0, listOf(Piece.Text(1L, "x".repeat(200), BlockType.PARA))), 0).length)
    }

    /**
     * Both archives hold the same entry path with images 8 and 4 pixels wide, so the cache must
     * key on the book as well as the entry.
     */
    @Test
    fun imagesAreCachedPerBook() = runBlocking {
        val entry = "OEBPS/images/square.png"
        val second = File(tmp.root, "second.epub")
        ZipOutputStream(second.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(entry))
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", zip)
        }
        assertEquals(8, EpubImages.load(writeTestEpub(tmp.root).path, entry, 100)!!.width)
        assertEquals(4, EpubImages.load(second.path, entry, 100)!!.width)
    }
}
