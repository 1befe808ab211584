package com.obvinor.reader

import com.obvinor.epub.BlockType
import com.obvinor.epub.Script
import com.obvinor.epub.Segmenter
import com.obvinor.epub.SentenceId
import com.obvinor.epub.SpineDoc
import com.obvinor.epub.carriesSentences

/**
 * [Piece]s → [Card]s.
 *
 * **Pieces** are individually styled and therefore individually addressable,
 * so a highlight can be drawn over one sentence inside a card. They are also
 * what the measurer asks for height.
 *
 * **Cards** are groups of pieces taken at whatever height [Measurer] tells us.
 * Nothing here knows a pixel size, a line count, a screen height, or a sentence
 * count. We ask only how tall something is, and we fill to the height we were
 * given.
 */
object Paginator {

    /** Block types that never become pieces. */
    private val DROPPED = setOf(
        BlockType.INDEX, BlockType.RUNHEAD, BlockType.CAPTION, BlockType.TOC, BlockType.FRONT,
    )

    fun pieces(doc: SpineDoc, script: Script): List<Piece> {
        val out = ArrayList<Piece>()
        // Ids follow emit order: every piece we make takes the next one.
        var n = 0
        // Dropped blocks and empty non-sentence blocks take no number, so numbers run without gaps
        // across the pieces actually emitted.
        fun id() = SentenceId.of(doc.spineIndex, n++)

        for (b in doc.blocks) {
            if (b.type in DROPPED) continue
            if (b.type == BlockType.FIG) {
                out += Piece.Figure(id(), b.srcs, b.caption)
                continue
            }
            if (b.carriesSentences) {
                // Each sentence its own piece.
                for (s in Segmenter.segment(b.text, script)) {
                    out += Piece.Text(id(), s, b.type)
                }
            } else if (b.text.isNotEmpty()) {
                // Non-sentence blocks keep their whole text and level.
                out += Piece.Text(id(), b.text, b.type, b.level)
            }
        }
        return out
    }

    /** Greedy fill to [budget], refusing to split a piece across cards. */
    fun paginate(pieces: List<Piece>, docIndex: Int, budget: Int, measure: Measurer): List<Card> {
        if (pieces.isEmpty()) return emptyList()

        val cards = ArrayList<Card>()
        var run = ArrayList<Piece>()
        var used = 0

        fun flush() {
            if (run.isNotEmpty()) {
                cards += Card(cards.size, docIndex, run)
                run = ArrayList()
                used = 0
            }
        }

        for (p in pieces) {
            // A figure owns its card.
            if (p is Piece.Figure) {
                // Seal the open run first so the figure lands after the text before it.
                flush()
                cards += Card(cards.size, docIndex, listOf(p))
                continue
            }

            // Budget 100 with heights 40, 50, 30 gives cards [40, 50] and [30]. A piece taller
            // than the budget is still placed and overflows its card.
            val h = measure.heightOf(p)
            // Seal the card BEFORE the piece that will not fit rather than
            // letting it hang over the edge.
            if (used > 0 && used + h > budget) flush()
            run += p
            used += h
        }
        flush()

        return demoteTrailingHeadings(cards)
    }

    /**
     * A heading closing a card is a heading whose body has not started. Move
     * it to open the next card, which stops a page ending in a heading with
     * nothing under it.
     */
    private fun demoteTrailingHeadings(cards: List<Card>): List<Card> {
        if (cards.size < 2) return cards
        val work: MutableList<ArrayList<Piece>> = cards.map { ArrayList(it.pieces) }.toMutableList()
        // This runs forward, so a heading moved onto a card sits first on it and is not moved
        // again.
        for (i in 0 until work.size - 1) {
            val tail = work[i]
            if (tail.size < 2) continue  // never strand a card of nothing but the heading
            val last = tail.last()
            if (last is Piece.Text && last.block == BlockType.HEAD) {
                // The receiving card is not re-measured, and it may be a figure card.
                tail.removeAt(tail.lastIndex)
                work[i + 1].add(0, last)
            }
        }
        // Cards are renumbered so each index equals its position. Every card shares one docIndex,
        // taken from the first.
        return work.filter { it.isNotEmpty() }
            .mapIndexed { idx, pieces -> Card(idx, cards[0].docIndex, pieces) }
    }

    /**
     * Binary search over [Card.firstId]: which card shows the sentence whose id
     * is [anchorId]. This is what keeps our place when the typography changes —
     * a sentence id survives every setting that a screen position does not.
     */
    fun cardIndexFor(cards: List<Card>, anchorId: Long): Int {
        if (cards.isEmpty()) return 0
        // Anchors before the first card or past the last clamp to the ends. The search below
        // requires cards in id order with no overlap.
        if (anchorId <= cards.first().firstId) return 0
        if (anchorId >= cards.last().lastId) return cards.lastIndex
        var lo = 0
        var hi = cards.lastIndex
        while (lo <= hi) {
            // Using ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val c = cards[mid]
            when {
                anchorId < c.firstId -> hi = mid - 1
                anchorId > c.lastId -> lo = mid + 1
                else -> return mid
            }
        }
        // An anchor in a gap between cards ends with hi on the earlier card. For example, 5 with
        // cards 0–4 and 7–9 gives card 0.
        return hi.coerceIn(0, cards.lastIndex)
    }
}
