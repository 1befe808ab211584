/*
 * Holds one shared default settings snapshot that ReaderPrefs reads its fallbacks from.
 */
package com.obvinor.data

object ReaderSettingsDefaults {
    val balanced = ReaderSettingsSnapshot()
}
