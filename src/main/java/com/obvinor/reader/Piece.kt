package com.obvinor.reader

import com.obvinor.epub.BlockType

/**
 * The unit we paginate: one *styled* span, never a whole paragraph.
 *
 * A paragraph's sentences may carry different styles. If we packed paragraphs
 * instead, two differently-styled sentences could end up painted in one
 * style. Pieces make that impossible: a piece is one span.
 */
sealed interface Piece {
    /** Stable id of this piece within its document. */
    val id: Long

    /**
     * Only Text pieces are measured or counted as words. The paginator moves a HEAD piece that
     * ends a card onto the next card, and gives each Figure a card of its own.
     */
    data class Text(
        override val id: Long,
        /** A single sentence, or the whole text of a non-sentence block. */
        val text: String,
        val block: BlockType,
        /** Outline depth; 0 for sentence pieces. */
        val level: Int = 0,
    ) : Piece

    /**
     * A figure. It is not text, it has no sentence, and it must never be
     * asked for its height as though it were.
     */
    data class Figure(
        override val id: Long,
        val srcs: List<String>,
        /** Caption text, if any. */
        val caption: String?,
    ) : Piece
}
