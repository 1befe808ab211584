/*
 * Four categories, each pairing a lowercase slug with a display label.
 */
package com.obvinor.ui

enum class Category(val slug: String, val label: String) {
    NOTE("note", "Note"),
    RULE("rule", "Rule"),
    KEY("key", "Key"),
    NEVER("never", "Never Do"),
}
