package com.obvinor.epub

/**
 * Sentence IDs. Encoding: `spineIndex * STRIDE + ordinalInSpine`.
 */
object SentenceId {
    /** Keeps the encoding invertible by division. */
    private const val STRIDE: Long = 1_000_000L

    /**
     * Converting to Long before multiplying avoids Int overflow. This is invertible only for
     * ordinals 0 through 999,999: spine 3, ordinal 42 gives 3_000_042.
     */
    fun of(spineIndex: Int, ordinal: Int): Long = spineIndex.toLong() * STRIDE + ordinal

    fun spineIndex(id: Long): Int = (id / STRIDE).toInt()

    fun ordinal(id: Long): Int = (id % STRIDE).toInt()
}
