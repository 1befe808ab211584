/*
 * Keeps the reader's display settings and each book's reading position in a private
 * SharedPreferences file named "reader". Each property falls back to the matching field of
 * ReaderSettingsDefaults.balanced and writes through apply(), which returns before the change is
 * saved to disk. Numeric setters clamp into fixed ranges before storing, while getters return
 * stored numbers unchanged. String getters either swap blank values for the default or pass them
 * through normalise functions. Building an instance first runs a one-time migration that rewrites
 * the typography keys, so every getter reads values that have already been migrated.
 */
package com.obvinor.data

import android.content.Context
import android.content.SharedPreferences
import com.obvinor.reader.normaliseFontId
import com.obvinor.reader.normaliseHighlightStyle
import com.obvinor.reader.normaliseOrientation
import com.obvinor.ui.Category

class ReaderPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("reader", Context.MODE_PRIVATE)

    init {
        // This runs in init, before any property can be read, so no getter sees the values from
        // before the migration.
        migrateClaudeTypography()
    }

    /**
     * orEmpty turns a null stored value into "", and ifBlank then maps "" or whitespace to the
     * default theme id.
     */
    var themeId: String
        get() = prefs.getString("themeId", ReaderSettingsDefaults.balanced.themeId).orEmpty()
            .ifBlank { ReaderSettingsDefaults.balanced.themeId }
        set(v) { prefs.edit().putString("themeId", v).apply() }

    var fontSize: Float
        get() = prefs.getFloat("fontSize", ReaderSettingsDefaults.balanced.fontSize)
        set(v) { prefs.edit().putFloat("fontSize", v.coerceIn(13f, 32f)).apply() }

    var lineHeight: Float
        get() = prefs.getFloat("lineHeight", ReaderSettingsDefaults.balanced.lineHeight)
        set(v) { prefs.edit().putFloat("lineHeight", v.coerceIn(1.25f, 2.1f)).apply() }

    var fontFamily: String
        get() = normaliseFontId(prefs.getString("fontFamily", ReaderSettingsDefaults.balanced.fontFamily).orEmpty())
        set(v) { prefs.edit().putString("fontFamily", v).apply() }

    var fontWeight: Float
        get() = prefs.getFloat("fontWeight", ReaderSettingsDefaults.balanced.fontWeight)
        set(v) { prefs.edit().putFloat("fontWeight", v.coerceIn(300f, 800f)).apply() }

    var textAlign: String
        get() = prefs.getString("textAlign", ReaderSettingsDefaults.balanced.textAlign).orEmpty()
            .ifBlank { ReaderSettingsDefaults.balanced.textAlign }
        set(v) { prefs.edit().putString("textAlign", v).apply() }

    var marginDp: Float
        get() = prefs.getFloat("marginDp", ReaderSettingsDefaults.balanced.marginDp)
        set(v) { prefs.edit().putFloat("marginDp", v.coerceIn(10f, 44f)).apply() }

    var paragraphSpacingDp: Float
        get() = prefs.getFloat("paragraphSpacingDp", ReaderSettingsDefaults.balanced.paragraphSpacingDp)
        set(v) { prefs.edit().putFloat("paragraphSpacingDp", v.coerceIn(2f, 28f)).apply() }

    var paragraphIndent: Boolean
        get() = prefs.getBoolean("paragraphIndent", ReaderSettingsDefaults.balanced.paragraphIndent)
        set(v) { prefs.edit().putBoolean("paragraphIndent", v).apply() }

    var verticalPaddingDp: Float
        get() = prefs.getFloat("verticalPaddingDp", ReaderSettingsDefaults.balanced.verticalPaddingDp)
        set(v) { prefs.edit().putFloat("verticalPaddingDp", v.coerceIn(24f, 88f)).apply() }

    var highlightStyle: String
        get() = normaliseHighlightStyle(prefs.getString("highlightStyle", ReaderSettingsDefaults.balanced.highlightStyle).orEmpty())
        set(v) { prefs.edit().putString("highlightStyle", v).apply() }

    var highlightIntensity: Float
        get() = prefs.getFloat("highlightIntensity", ReaderSettingsDefaults.balanced.highlightIntensity)
        set(v) { prefs.edit().putFloat("highlightIntensity", v.coerceIn(0.25f, 1f)).apply() }

    var orientation: String
        get() = normaliseOrientation(prefs.getString("orientation", ReaderSettingsDefaults.balanced.orientation).orEmpty())
        set(v) { prefs.edit().putString("orientation", v).apply() }

    var brightness: Float
        get() = prefs.getFloat("brightness", ReaderSettingsDefaults.balanced.brightness)
        set(v) { prefs.edit().putFloat("brightness", v.coerceIn(-1f, 1f)).apply() }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keepScreenOn", ReaderSettingsDefaults.balanced.keepScreenOn)
        set(v) { prefs.edit().putBoolean("keepScreenOn", v).apply() }

    var hapticsEnabled: Boolean
        get() = prefs.getBoolean("hapticsEnabled", ReaderSettingsDefaults.balanced.hapticsEnabled)
        set(v) { prefs.edit().putBoolean("hapticsEnabled", v).apply() }

    var progressMode: String
        get() = prefs.getString("progressMode", ReaderSettingsDefaults.balanced.progressMode).orEmpty()
            .ifBlank { ReaderSettingsDefaults.balanced.progressMode }
        set(v) { prefs.edit().putString("progressMode", v).apply() }

    var readingWpm: Float
        get() = prefs.getFloat("readingWpm", ReaderSettingsDefaults.balanced.readingWpm)
        set(v) { prefs.edit().putFloat("readingWpm", v.coerceIn(80f, 600f)).apply() }

    var category: Category
        get() {
            val slug = prefs.getString("category", ReaderSettingsDefaults.balanced.category.slug)
            // A missing or unknown slug falls back to the default category rather than failing.
            // The setter stores only the slug, so renaming a slug orphans stored values.
            return Category.entries.firstOrNull { it.slug == slug } ?: ReaderSettingsDefaults.balanced.category
        }
        set(v) { prefs.edit().putString("category", v.slug).apply() }

    var splitFraction: Float
        get() = prefs.getFloat("splitFraction", ReaderSettingsDefaults.balanced.splitFraction)
        set(v) { prefs.edit().putFloat("splitFraction", v.coerceIn(0.2f, 0.8f)).apply() }

    /** Last visible document index of a book. */
    fun docIndex(bookHash: String): Int = prefs.getInt("$bookHash:doc", 0)
    fun setDocIndex(bookHash: String, value: Int) {
        // Keys are prefixed with the book hash, so each book has its own entry, for example
        // "abc:doc". Negative indexes are stored as 0.
        prefs.edit().putInt("$bookHash:doc", value.coerceAtLeast(0)).apply()
    }

    /** Saved reading anchor of a book. -1 = no anchor saved. */
    fun anchor(bookHash: String): Long = prefs.getLong("$bookHash:anchor", -1L)
    fun setAnchor(bookHash: String, value: Long) {
        // The value is not checked, so storing -1 makes anchor() report that no anchor is saved.
        prefs.edit().putLong("$bookHash:anchor", value).apply()
    }

    // Resets the typography settings to the defaults once, for stores older than schema 4.
    private fun migrateClaudeTypography() {
        // A store that has never been migrated has no marker and reads as 0.
        val schema = prefs.getInt("typographySchema", 0)
        // Stores already at schema 4 or later keep their settings, which makes the reset happen at
        // most once per store.
        if (schema >= 4) return

        val defaults = ReaderSettingsDefaults.balanced
        // The defaults and the schema marker go into one editor, so they are applied together.
        // Orientation, brightness, screen, haptics, progress, reading speed, category, split
        // fraction and the per-book positions are left as they are.
        prefs.edit()
            .putString("themeId", defaults.themeId)
            .putFloat("fontSize", defaults.fontSize)
            .putFloat("lineHeight", defaults.lineHeight)
            .putString("fontFamily", defaults.fontFamily)
            .putFloat("fontWeight", defaults.fontWeight)
            .putString("textAlign", defaults.textAlign)
            .putFloat("marginDp", defaults.marginDp)
            .putFloat("paragraphSpacingDp", defaults.paragraphSpacingDp)
            .putBoolean("paragraphIndent", defaults.paragraphIndent)
            .putFloat("verticalPaddingDp", defaults.verticalPaddingDp)
            .putString("highlightStyle", defaults.highlightStyle)
            .putFloat("highlightIntensity", defaults.highlightIntensity)
            .putInt("typographySchema", 4)
            .apply()
    }
}
