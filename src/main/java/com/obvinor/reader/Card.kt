package com.obvinor.reader

/** One full-screen screenful of pieces. */
data class Card(
    val index: Int,
    val docIndex: Int,          // which chapter this card belongs to
    val pieces: List<Piece>,
) {
    /** Id of the card's first piece. */
    val firstId: Long get() = pieces.first().id
    /** Id of the card's last piece. */
    val lastId: Long get() = pieces.last().id
    /** A card holding exactly one figure piece is a figure card. */
    val isFigure: Boolean get() = pieces.size == 1 && pieces[0] is Piece.Figure
}
