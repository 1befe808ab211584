package com.obvinor.reader

/** One match across the whole book: which chapter and which text passage contains the query. */
data class BookSearchHit(val docIndex: Int, val piece: Piece.Text)
