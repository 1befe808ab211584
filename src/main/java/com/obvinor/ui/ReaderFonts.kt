/*
 * Maps reader font ids to Compose FontFamily values. The options list supplies the ids and labels
 * in display order, and family turns a chosen id into a FontFamily. That family is either built
 * from bundled R.font resources or taken from a platform generic family. The two private builders
 * each register 21 faces, weights 300 to 800 in steps of 25, and two option ids share the serif
 * builder. Any id without its own branch, including "serif", falls to FontFamily.Serif.
 */
package com.obvinor.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.obvinor.R

/** Bundled reader fonts; resources ship in the APK. */
internal object ReaderFonts {
    /**
     * Each pair is (id passed to family, label for display), kept in list order. Every id here
     * reaches a branch of family, with "serif" handled by the else branch.
     */
    val options: List<Pair<String, String>> = listOf(
        "claude_font" to "Claude",
        "claude_sans" to "Claude Sans",
        "claude_serif" to "Claude Serif",
        "literata" to "Literata",
        "merriweather" to "Merriweather",
        "atkinson" to "Atkinson",
        "serif" to "Serif",
        "sans" to "Sans",
        "mono" to "Mono",
        "cursive" to "Cursive",
    )

    /**
     * Matching is exact and case-sensitive, so an empty, unknown or differently cased id returns
     * FontFamily.Serif instead of failing. Each call builds a fresh FontFamily for resource-backed
     * ids. The three two-face families pair a regular face with either an italic or a bold one.
     */
    fun family(id: String): FontFamily = when (id) {
        "claude_font", "claude_serif" -> claudeSerif()
        // Italic faces bundled.
        "literata" -> FontFamily(
            Font(R.font.literata, FontWeight.Normal),
            Font(R.font.literata_italic, FontWeight.Normal, FontStyle.Italic),
        )
        "merriweather" -> FontFamily(
            Font(R.font.merriweather, FontWeight.Normal),
            Font(R.font.merriweather_italic, FontWeight.Normal, FontStyle.Italic),
        )
        "atkinson" -> FontFamily(
            Font(R.font.atkinson, FontWeight.Normal),
            Font(R.font.atkinson_bold, FontWeight.Bold),
        )
        "claude_sans" -> claudeSans()
        "sans" -> FontFamily.SansSerif
        "mono" -> FontFamily.Monospace
        "cursive" -> FontFamily.Cursive
        else -> FontFamily.Serif
    }

    // Weights 300 to 800 in steps of 25.
    private fun claudeSerif(): FontFamily = FontFamily(
        Font(R.font.claude_serif_300, FontWeight(300)),
        Font(R.font.claude_serif_325, FontWeight(325)),
        Font(R.font.claude_serif_350, FontWeight(350)),
        Font(R.font.claude_serif_375, FontWeight(375)),
        Font(R.font.claude_serif_400, FontWeight(400)),
        Font(R.font.claude_serif_425, FontWeight(425)),
        Font(R.font.claude_serif_450, FontWeight(450)),
        Font(R.font.claude_serif_475, FontWeight(475)),
        Font(R.font.claude_serif_500, FontWeight(500)),
        Font(R.font.claude_serif_525, FontWeight(525)),
        Font(R.font.claude_serif_550, FontWeight(550)),
        Font(R.font.claude_serif_575, FontWeight(575)),
        Font(R.font.claude_serif_600, FontWeight(600)),
        Font(R.font.claude_serif_625, FontWeight(625)),
        Font(R.font.claude_serif_650, FontWeight(650)),
        Font(R.font.claude_serif_675, FontWeight(675)),
        Font(R.font.claude_serif_700, FontWeight(700)),
        Font(R.font.claude_serif_725, FontWeight(725)),
        Font(R.font.claude_serif_750, FontWeight(750)),
        Font(R.font.claude_serif_775, FontWeight(775)),
        Font(R.font.claude_serif_800, FontWeight(800)),
    )

    /**
     * Same 21 weights as the serif builder, each backed by its own resource, so any weight from
     * 300 to 800 in steps of 25 matches a face exactly. A weight past either end, such as
     * FontWeight(900), resolves to the nearest registered face, 800.
     */
    private fun claudeSans(): FontFamily = FontFamily(
        Font(R.font.claude_sans_300, FontWeight(300)),
        Font(R.font.claude_sans_325, FontWeight(325)),
        Font(R.font.claude_sans_350, FontWeight(350)),
        Font(R.font.claude_sans_375, FontWeight(375)),
        Font(R.font.claude_sans_400, FontWeight(400)),
        Font(R.font.claude_sans_425, FontWeight(425)),
        Font(R.font.claude_sans_450, FontWeight(450)),
        Font(R.font.claude_sans_475, FontWeight(475)),
        Font(R.font.claude_sans_500, FontWeight(500)),
        Font(R.font.claude_sans_525, FontWeight(525)),
        Font(R.font.claude_sans_550, FontWeight(550)),
        Font(R.font.claude_sans_575, FontWeight(575)),
        Font(R.font.claude_sans_600, FontWeight(600)),
        Font(R.font.claude_sans_625, FontWeight(625)),
        Font(R.font.claude_sans_650, FontWeight(650)),
        Font(R.font.claude_sans_675, FontWeight(675)),
        Font(R.font.claude_sans_700, FontWeight(700)),
        Font(R.font.claude_sans_725, FontWeight(725)),
        Font(R.font.claude_sans_750, FontWeight(750)),
        Font(R.font.claude_sans_775, FontWeight(775)),
        Font(R.font.claude_sans_800, FontWeight(800)),
    )
}
