/*
 * Summarises a parsed book: kept and excluded spine documents plus counts, with sentence and block
 * totals recomputed from docs on every read.
 */
package com.obvinor.epub

data class EpubBook(
    val title: String,
    val contentHash: String,
    val sourcePath: String,
    val version: String,
    val profile: Profile,
    val script: Script,
    val spineCount: Int,
    val docs: List<SpineDoc>,
    val excluded: List<ExcludedDoc>,
    val pageMarkers: Int,
    val figures: Int,
    val figuresWithCaption: Int,
) {
    val sentenceCount: Int get() = docs.sumOf { it.sentences.size }
    val blockCount: Int get() = docs.sumOf { it.blocks.size }
    /** Max sentences in any one doc. */
    val maxDocSentences: Int get() = docs.maxOfOrNull { it.sentences.size } ?: 0
    /** Character mass of sentence-carrying blocks ÷ sentence count. */
    val charsPerSentence: Double
        get() {
            // Only sentence-carrying blocks count, so headings and captions don't inflate the
            // ratio.
            val chars = docs.sumOf { d ->
                d.blocks.filter { it.carriesSentences }.sumOf { it.text.length }
            }
            // Guards an empty book; e.g. 900 characters over 6 sentences gives 150.0.
            return if (sentenceCount == 0) 0.0 else chars.toDouble() / sentenceCount
        }
}
