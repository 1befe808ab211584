package com.obvinor.reader

import kotlin.math.ceil

// Reading-time estimate from words left. "Words" are runs of letters/digits
// only, so bullets and markers never inflate the count.

private val WORD = Regex("""[A-Za-z0-9]+(?:['-][A-Za-z0-9]+)*""")

/**
 * Only ASCII letters match, so "don't" counts as one word, "café" as one and "naïve" as two.
 */
fun wordCount(text: String): Int = WORD.findAll(text).count()

fun wordCount(pieces: List<Piece>): Int = pieces.filterIsInstance<Piece.Text>().sumOf { wordCount(it.text) }

/** Words left in the current chapter from the current card (inclusive). */
fun remainingWordsInChapter(
    wordsByDoc: List<List<Int>>,
    docIndex: Int,
    cardIndex: Int,
): Int {
    if (wordsByDoc.isEmpty()) return 0
    val doc = wordsByDoc[docIndex.coerceIn(0, wordsByDoc.lastIndex)]
    if (doc.isEmpty()) return 0
    // A card index past the end counts only the last card. For example, [100, 200, 50] at card 5
    // gives 50.
    return doc.drop(cardIndex.coerceIn(0, doc.lastIndex)).sum()
}

/** Words left in the whole book from (docIndex, cardIndex). */
fun remainingWordsInBook(
    wordsByDoc: List<List<Int>>,
    docIndex: Int,
    cardIndex: Int,
): Int {
    if (wordsByDoc.isEmpty()) return 0
    val d = docIndex.coerceIn(0, wordsByDoc.lastIndex)
    return remainingWordsInChapter(wordsByDoc, d, cardIndex) + wordsByDoc.drop(d + 1).sumOf { it.sum() }
}

/** 3600 words at 170 wpm → "22m left"; any positive count rounds up to at least 1m. */
fun timeLeftLabel(
    words: Int,
    wordsPerMinute: Int,
): String {
    if (words <= 0) return "Done"
    // Speed is clamped to 80–600 wpm. 61 minutes reads "1h 1m left", and 120 reads "2h left".
    val minutes = ceil(words.toDouble() / wordsPerMinute.coerceIn(80, 600)).toInt().coerceAtLeast(1)
    return when {
        minutes < 60 -> "${minutes}m left"
        minutes % 60 == 0 -> "${minutes / 60}h left"
        else -> "${minutes / 60}h ${minutes % 60}m left"
    }
}
