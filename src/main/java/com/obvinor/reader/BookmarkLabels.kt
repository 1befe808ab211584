package com.obvinor.reader

/**
 * What a saved bookmark/locator's list row displays: the first 120 characters of the card's
 * first text piece, whitespace-collapsed to one line, or `"Chapter N"` (1-based) when the
 * card is missing or has no non-blank text.
 */
fun bookmarkLabel(card: Card?, docIndex: Int): String {
    val raw = card?.pieces?.filterIsInstance<Piece.Text>()?.firstOrNull()?.text
    // Whitespace is collapsed before the 120-character cut, so runs of spaces don't use up the
    // label.
    val oneLine = raw?.replace(Regex("\\s+"), " ")?.trim()?.take(120)
    return oneLine?.takeIf { it.isNotBlank() } ?: "Chapter ${docIndex + 1}"
}
