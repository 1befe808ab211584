package com.obvinor.epub

import java.text.BreakIterator
import java.util.Locale

object Segmenter {
    const val NAME = "android-breakiterator"
    const val VERSION = 1

    /**
     * Segment [text] into sentences for [script].
     *
     * Text runs through a [BreakIterator] for the script's locale. Latin output (which over-splits
     * on titles/initials) is then de-split by [mergeMisSplits]; CJK output is returned as is.
     */
    @JvmOverloads
    fun segment(text: String, script: Script = Script.LATIN): List<String> {
        val trimmed = text.trim()
        // Blank or whitespace-only input yields an empty list rather than one empty sentence.
        if (trimmed.isEmpty()) return emptyList()
        val raw = rawSegments(trimmed, script.locale)
        return if (raw.size <= 1 || script == Script.CJK) raw else mergeMisSplits(raw)
    }

    /** Raw sentence boundaries from [BreakIterator], with no correction pass. */
    private fun rawSegments(text: String, locale: Locale): List<String> {
        val it = BreakIterator.getSentenceInstance(locale)
        it.setText(text)
        val out = ArrayList<String>()
        var start = it.first()
        var end = it.next()
        while (end != BreakIterator.DONE) {
            // Segments are trimmed and whitespace-only pieces are dropped, so no output entry is
            // ever blank.
            val s = text.substring(start, end).trim()
            if (s.isNotEmpty()) out.add(s)
            start = end
            end = it.next()
        }
        return out
    }

    /**
     * Decide whether [prev] (a just-emitted segment) and [next] (the following segment) were
     * split in error, and should be re-joined. BreakIterator has no abbreviation / dotted-initialism
     * awareness, so this handles a small set of closed-class cases. Pure + deterministic.
     */
    private fun shouldMerge(prev: String, next: String): Boolean {
        // This is a whole-string match, so "1.", "(12)" and "B)" merge with what follows. It is
        // checked before the period test so that "2)" qualifies.
        if (ENUM_ONLY.matches(prev)) return true                   // enumerator stranded on its own
        if (!prev.endsWith(".")) return false
        val tail = TRAILING.find(prev)?.groupValues?.get(1) ?: return false
        // At least two dotted letters are required: "U.S." and "p.m." match, but "J." does not.
        if (INITIALISM.matches(tail)) return true                  // a.m. / p.m. / U.S. ...
        // Case, dots and both apostrophe forms are removed, so "Dr." becomes "dr" and "a.m."
        // becomes "am" before the lookups.
        val stripped = tail.lowercase().replace(".", "").replace("’", "").replace("'", "")
        // Any one-letter word before the period merges, for example "J." or "I.".
        if (stripped.length == 1) return true                      // single-letter initial: "J. Smith"
        if (stripped in ABBREV) return true                        // known abbreviation: "Dr. Smith"
        if (prev.dropLast(1).lastOrNull()?.isDigit() == true &&    // decimal: "3.14 is pi"
            next.firstOrNull()?.isDigit() == true) return true
        return false
    }

    private fun mergeMisSplits(raw: List<String>): List<String> {
        val out = ArrayList<String>(raw.size)
        for (s in raw) {
            val last = out.lastOrNull()
            if (last != null && shouldMerge(last, s)) {
                // Merges chain because the combined entry is tested again against the next
                // segment: "U.S.", "Dr.", "Smith" becomes one sentence. Order is kept and the
                // output is never longer than the input.
                out[out.lastIndex] = "$last $s"
            } else {
                out.add(s)
            }
        }
        return out
    }

    // Common closed-class abbreviations BreakIterator over-splits, keyed by their period-stripped,
    // lowercased text.
    private val ABBREV: Set<String> = setOf(
        // titles & salutations
        "mr", "mrs", "ms", "dr", "prof", "jr", "sr", "st", "gen", "sen", "rep", "gov",
        // org / business suffixes and abbreviations
        "inc", "corp", "co", "ltd", "llc", "plc", "bros",
        // latin (dots stripped → "eg", "ie")
        "eg", "ie", "etc", "cf", "vs", "viz", "al", "ibid",
        // misc
        "approx", "est", "no", "nos", "fig", "figs", "ch", "chap", "p", "pp", "vol", "ed", "eds",
        "sec", "art", "para", "am", "pm",
        // months
        "jan", "feb", "mar", "apr", "jun", "jul", "aug", "sept", "sep", "oct", "nov", "dec",
        // weekdays
        "mon", "tue", "wed", "thu", "fri", "sat", "sun",
        // units / scale
        "q", "fy", "yr", "mo", "wk", "pct", "bil", "mil", "avg", "div", "eps", "roe",
    )

    // Dotted initialism before a final trailing period: A.M., p.m., U.S.
    private val INITIALISM = Regex("[A-Za-z](\\.[A-Za-z])+\\.$")
    // A segment that is only an enumerator with no content of its own yet: "1." "2)" "a." "B)"
    private val ENUM_ONLY = Regex("\\(?\\d{1,3}[.)]|[A-Za-z][.)]")
    // The tail word of a segment (letters + inner dots/apostrophes), anchored at end.
    private val TRAILING = Regex("([A-Za-z][A-Za-z.'’]*)\\s*$")
}
