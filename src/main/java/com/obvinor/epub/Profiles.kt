package com.obvinor.epub

/**
 * Per-tool class vocabularies.
 *
 * Selector values are bare CSS class names, already stripped of namespace prefixes such as `book2_`
 * by [normalizeClass]. Matching is by class membership, never element name.
 */
object Profiles {

    /** McGraw-Hill publisher builds. */
    val MCGRAW_HILL = Profile(
        name = "mcgraw-hill",

        // <p class="caption">
        caption = setOf("caption"),

        // `NLtable1` is a distinct class name, not a suffixed form of `NLtable`, so both are listed.
        callout = setOf("NLtable", "NLtable1"),

        quote = setOf("blockquote", "blockquote1"),
        attrib = setOf("attribution"),

        // `indexmain` top-level, `indexsub` sub-level. Matching both gives the hierarchy directly.
        index = setOf("indexmain", "indexsub", "indexmain1", "indexsub1"),

        toc = setOf("toc-chaptitle", "toc-chaptitle1", "toc-chaptitle2"),

        frontmatter = setOf("copyright", "copyright1", "publisher", "edition", "author", "subtitle", "front")
    )

    /** Fallback profile for an unknown tool. */
    val DEFAULT = Profile(
        name = "default",
        caption = setOf("caption", "figcaption", "imagecaption", "fig"),
        callout = setOf("sidebar", "box", "callout"),
        quote = setOf("blockquote", "quote", "extract"),
        attrib = setOf("attribution", "source", "citation"),
        index = setOf("indexmain", "indexsub", "index1", "index"),
        toc = setOf("toc", "contents"),
        frontmatter = setOf("copyright", "publisher")
    )

    /**
     * Calibre conversions. These carry no usable structural classes — paragraphs are bare
     * generated names like `<p class="calibre5">` — so only the name is set and every line role
     * keeps the [Profile] default.
     */
    val CALIBRE = Profile(name = "calibre")

    // ---- normalization ---------------------------------------------------------------------

    private val CALIBRE_CLASS = Regex("^calibre\\d*$")

    /** Strip per-tool rendering prefixes like `book2_` so a chapter rebuild doesn't change matching. */
    private val NAMESPACE = Regex("^(?:book\\d*|part\\d*|vol\\d*|ch\\d*)_")

    /**
     * The anchored pattern strips only one leading prefix: "book2_caption" becomes "caption", but
     * "ch3_book2_x" becomes "book2_x".
     */
    fun normalizeClass(c: String): String = c.replace(NAMESPACE, "")

    /**
     * Pick a profile from the union of class names seen across the spine.
     * - More than half `calibre…` classes -> [CALIBRE].
     * - Any McGH structural signal (`NLtable`, `indexmain`, `h3b`, `caption`) -> [MCGRAW_HILL].
     * - Otherwise [DEFAULT].
     */
    fun detect(allClasses: Collection<String>): Profile {
        // Guards against dividing by zero; an empty collection falls through to DEFAULT because no
        // normalized name can match.
        if (allClasses.isNotEmpty()) {
            val calibreCount = allClasses.count { CALIBRE_CLASS.matches(it) }
            // The share must be strictly over half. For example, 3 calibre names out of 6 gives
            // 0.5, which does not select CALIBRE. Raw names are tested here, so "book2_calibre5"
            // does not count.
            if (calibreCount.toDouble() / allClasses.size > 0.5) return CALIBRE
        }
        // Normalization runs only after the Calibre test, so prefixed names are considered only
        // for the McGraw-Hill signal.
        val normalized = allClasses.map { normalizeClass(it) }.toSet()
        // Matching is exact after normalization, so "NLtable1" alone gives no signal. Any
        // non-Calibre book that uses a "caption" class gets MCGRAW_HILL.
        if (normalized.any { it in setOf("NLtable", "indexmain", "h3b", "caption") }) {
            return MCGRAW_HILL
        }
        return DEFAULT
    }
}
