/*
 * Persists the recent-book list as one JSON array string under items in private shared
 * preferences. Every change reads the full list, applies a rule from RecentBookRules, and writes
 * the whole array back, so stored order and length follow those rules.
 */
package com.obvinor.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class RecentBooks(context: Context) {
    private val prefs = context.getSharedPreferences("recent_books", Context.MODE_PRIVATE)

    fun list(): List<RecentBook> {
        val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
        val values = buildList {
            for (i in 0 until array.length()) {
                // An entry with a missing field or a wrong type is skipped, and the rest of the
                // list still loads.
                val item = runCatching {
                    array.getJSONObject(i).run {
                        RecentBook(getString("title"), getString("uri"), getLong("openedAt"))
                    }
                }.getOrNull() ?: continue
                add(item)
            }
        }
        return values.sortedByDescending { it.openedAt }
    }

    /**
     * Because openedAt defaults to the current time, the book moves to the head of the list.
     */
    fun remember(title: String, uri: String, openedAt: Long = System.currentTimeMillis()) {
        save(rememberRecentBook(list(), title, uri, openedAt))
    }

    fun forget(uri: String) {
        save(forgetRecentBook(list(), uri))
    }

    private fun save(items: List<RecentBook>) {
        val array = JSONArray()
        items.forEach {
            array.put(JSONObject().put("title", it.title).put("uri", it.uri).put("openedAt", it.openedAt))
        }
        prefs.edit().putString("items", array.toString()).apply()
    }
}
