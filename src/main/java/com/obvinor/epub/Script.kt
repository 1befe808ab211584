package com.obvinor.epub

import java.util.Locale

/** The two text families this reader targets: Latin-script books and CJK books. */
enum class Script(val locale: Locale) {
    LATIN(Locale.ENGLISH),
    /**
     * Japanese and Korean text detected as CJK also segments with the Chinese locale.
     */
    CJK(Locale.CHINESE);

    companion object {
        /**
         * Detect the script from a window of extracted text. A simple, dependency-free heuristic
         * on CJK code-point ratio: the text is treated as CJK if CJK ideographs, kana or hangul
         * make up more than 30% of its letters.
         */
        fun detect(sample: String): Script {
            var cjk = 0
            var letters = 0
            // This iterates UTF-16 chars, and surrogate halves are not letters.
            // Supplementary-plane ideographs therefore count toward neither total.
            for (c in sample) {
                // Digits, spaces and punctuation are left out of the denominator.
                if (!c.isLetter()) continue
                letters++
                val block = Character.UnicodeBlock.of(c)
                if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                    block == Character.UnicodeBlock.HIRAGANA ||
                    block == Character.UnicodeBlock.KATAKANA ||
                    block == Character.UnicodeBlock.HANGUL_SYLLABLES
                ) {
                    cjk++
                }
            }
            // With no letters the result is LATIN. The ratio must exceed 0.3: 3 CJK out of 10
            // letters stays LATIN, while 4 out of 10 gives CJK.
            return if (letters > 0 && cjk.toDouble() / letters > 0.3) CJK else LATIN
        }
    }
}
