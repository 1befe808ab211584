package com.obvinor.ui

import androidx.compose.ui.graphics.Color

/**
 * Rec. 709 weights summing to 1, applied to the stored channel values without linearizing, so
 * white gives 1.0 and black 0.0.
 */
internal fun Color.luminance(): Float = 0.2126f * red + 0.7152f * green + 0.0722f * blue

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
        paneBg = c[0],
        text = c[1],
        textDim = c[2],
        hoverBg = c[3],
        activeSentBg = c[4],
        activeSentText = c[5],
        activeWordBg = c[6],
        activeWordText = c[7],
        catNote = c[8],
        catRule = c[9],
        catKey = c[10],
        catNever = c[11],
    )
}
