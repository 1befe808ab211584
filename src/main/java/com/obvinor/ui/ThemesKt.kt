package com.obvinor.ui

import androidx.compose.ui.graphics.Color

/**
 * Rec. 709 weights summing to 1, applied to the stored channel values without linearizing, so
 * white gives 1.0 and black 0.0.
 */
private fun Color.luminance(): Float = 0.2126f * red + 0.7152f * green + 0.0722f * blue

/** Parse a 12-hex line (with `#` optional) into a fully-armed [ReadingTheme]. */
internal fun createTheme(
    id: String,
    name: String,
    group: String,
    overall: Double,
    hexes: String,
): ReadingTheme {
    // The "ff" prefix forces full alpha, so "#1d2021" becomes 0xff1d2021. Each token needs six hex
    // digits, and tokens are split on single spaces; a double space adds an empty token and breaks
    // the count below.
    val c = hexes.trim().split(" ").map { Color(("ff" + it.removePrefix("#")).toLong(16)) }
    // Throws IllegalArgumentException.
    require(c.size == 12) { "$id needs 12 colors, got ${c.size}" }
    // Positions are fixed from surface at 0 to highlightAccent at 11, so reordering a hexes string
    // silently swaps roles.
    return ReadingTheme(
        id = id,
        name = name,
        group = group,
        overall = overall,
        surface = c[0],
        body = c[1],
        muted = c[2],
        paper = c[3],
        paperEdge = c[4],
        paperInk = c[5],
        paperAccent = c[6],
        codeSurface = c[7],
        action = c[8],
        actionStrong = c[9],
        noteAccent = c[10],
        highlightAccent = c[11],
    )
}
