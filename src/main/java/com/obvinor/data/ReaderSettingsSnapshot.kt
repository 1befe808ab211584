package com.obvinor.data

import com.obvinor.ui.Category

/** 阅读器设置快照。 */
data class ReaderSettingsSnapshot(
    val themeId: String = "claude-mobile",
    val fontSize: Float = 18f,
    val lineHeight: Float = 1.42f,
    val fontFamily: String = "claude_font",
    val fontWeight: Float = 525f,
    val textAlign: String = "left",
    val marginDp: Float = 18f,
    val paragraphSpacingDp: Float = 8f,
    val paragraphIndent: Boolean = false,
    val verticalPaddingDp: Float = 36f,
    val highlightStyle: String = "fill",
    val highlightIntensity: Float = 0.48f,
    val orientation: String = "system",
    val brightness: Float = -1f,
    val keepScreenOn: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val progressMode: String = "card",
    val readingWpm: Float = 220f,
    val category: Category = Category.KEY,
    val splitFraction: Float = 0.5f
)
