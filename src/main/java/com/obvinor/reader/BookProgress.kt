package com.obvinor.reader

/** 1-based ordinal of the card at [docIndex]/[cardIndex] across the whole concatenated book. */
fun bookCardOrdinal(cardsPerDoc: List<Int>, docIndex: Int, cardIndex: Int): Int {
    if (cardsPerDoc.isEmpty()) return 0
    val d = docIndex.coerceIn(0, cardsPerDoc.lastIndex)
    val preceding = cardsPerDoc.take(d).sum()
    // An out-of-range card index stays inside chapter d, and an empty chapter clamps to 0.
    val inChapter = cardIndex.coerceIn(0, (cardsPerDoc[d] - 1).coerceAtLeast(0))
    return preceding + inChapter + 1
}

/**
 * Whole-book read progress 1–100, from the position's concatenated card ordinal and the
 * total card count. Returns 0 for an empty book and 100 at or past the last card.
 */
fun bookProgressPercent(cardsPerDoc: List<Int>, docIndex: Int, cardIndex: Int): Int {
    val total = cardsPerDoc.sum()
    if (total <= 0) return 0
    val ord = bookCardOrdinal(cardsPerDoc, docIndex, cardIndex)
    if (ord >= total) return 100
    // Counts only the cards before this one: card 5 of 10 gives 4/10 = 40%, and card 1 gives 0,
    // which is raised to 1 below.
    val pct = ((ord - 1).coerceAtLeast(0).toDouble() / total * 100).toInt()
    return pct.coerceIn(1, 100)
}
