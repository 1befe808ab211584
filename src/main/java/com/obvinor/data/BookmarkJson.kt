/*
 * Converts bookmark rows to and from JSON with org.json, carrying the deleted flag and deletedAt
 * so tombstones survive the round trip.
 */
package com.obvinor.data

import org.json.JSONArray
import org.json.JSONObject

object BookmarkJson {
    fun encodeArray(bookmarks: List<BookmarkEntity>): JSONArray {
        val arr = JSONArray()
        for (b in bookmarks) {
            val o =
                JSONObject().apply {
                    put("bookHash", b.bookHash)
                    put("sentenceId", b.sentenceId)
                    put("docIndex", b.docIndex)
                    put("label", b.label)
                    put("createdAt", b.createdAt)
                    put("updatedAt", b.updatedAt)
                    put("deleted", b.deleted)
                    // An absent deletion time is written as an explicit JSON null, which
                    // decodeArray's isNull check reads back as null.
                    b.deletedAt?.let { put("deletedAt", it) } ?: put("deletedAt", JSONObject.NULL)
                }
            arr.put(o)
        }
        return arr
    }

    fun decode(body: String): List<BookmarkEntity> {
        val root = JSONObject(body)
        // A missing or non-array bookmarks key gives an empty list; a body that is not a JSON
        // object makes the JSONObject constructor throw.
        val arr = root.optJSONArray("bookmarks") ?: return emptyList()
        return decodeArray(arr)
    }

    /**
     * Skips entries that are not objects or whose bookHash is missing or blank; other missing
     * fields fall back to 0, an empty label or false, so an entry with only bookHash decodes with
     * sentenceId 0 and deleted false.
     */
    fun decodeArray(arr: JSONArray): List<BookmarkEntity> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            BookmarkEntity(
                bookHash = o.optString("bookHash")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                sentenceId = o.optLong("sentenceId"),
                docIndex = o.optInt("docIndex"),
                label = o.optString("label", ""),
                createdAt = o.optLong("createdAt"),
                updatedAt = o.optLong("updatedAt"),
                deleted = o.optBoolean("deleted", false),
                deletedAt = if (o.isNull("deletedAt")) null else o.optLong("deletedAt"),
            )
        }
}
