package com.obvinor.reader

/** Known values; anything else falls back to a default. */
private val FONT_IDS = setOf(
    "claude_font", "claude_sans", "claude_serif",
    "literata", "merriweather", "atkinson",
    "serif", "sans", "mono", "cursive",
)
private val HIGHLIGHT_STYLES = setOf("text", "fill", "underline", "bar")
private val ORIENTATIONS = setOf("system", "portrait", "landscape")

/** An unknown face reads in the default; an unknown highlight becomes "text". */
fun normaliseFontId(value: String) = value.takeIf { it in FONT_IDS } ?: "literata"
/**
 * Matching is exact and case-sensitive. Each fallback is in its own set, so normalising twice
 * changes nothing.
 */
fun normaliseHighlightStyle(value: String) = value.takeIf { it in HIGHLIGHT_STYLES } ?: "text"
fun normaliseOrientation(value: String) = value.takeIf { it in ORIENTATIONS } ?: "system"
