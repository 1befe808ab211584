package com.obvinor.reader

/**
 * Whole-book full-text search over every chapter's [Piece.Text]: a plain case-insensitive
 * substring scan in file order. Queries shorter than 2 non-whitespace characters are
 * rejected (`emptyList()`).
 *
 * @param piecesByDoc one list per file, in book order; empty lists are legal and
 *   contribute nothing.
 * @param query the raw query as typed; trimmed before matching.
 * @return every matching text piece, in file order, then piece order within the file.
 */
fun searchBook(piecesByDoc: List<List<Piece>>, query: String): List<BookSearchHit> {
    val q = query.trim()
    // The check runs after trimming, so surrounding spaces cannot let a one-character query
    // through.
    if (q.length < 2) return emptyList()
    // The index comes from the outer list, so empty chapters still count and docIndex keeps book
    // order.
    return piecesByDoc.asSequence().flatMapIndexed { di, pieces ->
        pieces.asSequence()
            .filterIsInstance<Piece.Text>()
            .filter { it.text.contains(q, ignoreCase = true) }
            .map { BookSearchHit(di, it) }
    }.toList()
}
