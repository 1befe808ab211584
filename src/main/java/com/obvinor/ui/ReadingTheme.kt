package com.obvinor.ui

import androidx.compose.ui.graphics.Color

/** A reading colour theme: pane and text colours, the active sentence/word
 *  highlight colours and one colour per highlight [Category]. */
data class ReadingTheme(
    val id: String, val name: String, val group: String, val overall: Double,
    val paneBg: Color,
    val text: Color, val textDim: Color,
    val hoverBg: Color,
    val activeSentBg: Color, val activeSentText: Color,
    val activeWordBg: Color, val activeWordText: Color,
    val catNote: Color, val catRule: Color, val catKey: Color, val catNever: Color
) {
    /** True for the "Dark" group or when the pane background is dark. */
    val isDark: Boolean get() = group == "Dark" || paneBg.luminance() < 0.35f

    /**
     * This when has no else branch, so every new Category value must get a colour here before this
     * compiles.
     */
    fun categoryColor(c: Category): Color =
        when (c) { Category.NOTE -> catNote; Category.RULE -> catRule; Category.KEY -> catKey; Category.NEVER -> catNever }
}
