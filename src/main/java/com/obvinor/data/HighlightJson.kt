/*
 * Converts highlight rows to and from a JSON document shaped as an object holding a "highlights"
 * array, using the org.json classes. encode wraps the array built by encodeArray under that key,
 * and decode reads the same key back, so the field names on both sides must stay in step. On
 * decoding, missing fields fall back to defaults instead of failing.
 */
package com.obvinor.data

import org.json.JSONArray
import org.json.JSONObject

object HighlightJson {

    fun encode(highlights: List<HighlightEntity>): String =
        JSONObject().put("highlights", encodeArray(highlights)).toString()

    fun encodeArray(highlights: List<HighlightEntity>): JSONArray =
        JSONArray().apply {
            highlights.forEach { entity ->
                put(JSONObject().apply {
                    put("bookHash", entity.bookHash)
                    put("bookTitle", entity.bookTitle)
                    put("sentenceId", entity.sentenceId)
                    put("category", entity.category)
                    put("colorHex", entity.colorHex)
                    put("themeId", entity.themeId)
                    put("text", entity.text)
                    put("note", entity.note)
                    put("createdAt", entity.createdAt)
                    put("updatedAt", entity.updatedAt)
                    put("deleted", entity.deleted)
                    // An absent deletedAt is written as an explicit JSON null so that decode's
                    // isNull check turns it back into a Kotlin null instead of a number.
                    if (entity.deletedAt != null) put("deletedAt", entity.deletedAt) else put("deletedAt", JSONObject.NULL)
                })
            }
        }

    fun decode(body: String): List<HighlightEntity> {
        // A body without a "highlights" array gives an empty list, but text that is not a JSON
        // object makes the JSONObject constructor throw.
        val array = JSONObject(body).optJSONArray("highlights") ?: return emptyList()
        val results = mutableListOf<HighlightEntity>()
        for (index in 0 until array.length()) {
            // Array items that are not objects are skipped without error.
            val item = array.optJSONObject(index) ?: continue
            // Entries without a book hash are skipped.
            val bookHash = item.optString("bookHash").takeIf { it.isNotBlank() } ?: continue
            // optLong returns 0 for missing numbers, so an entry lacking "sentenceId" gets id 0,
            // and two such entries of one book share the same primary key. isNull is also true for
            // a missing "deletedAt" key.
            results += HighlightEntity(
                bookHash = bookHash,
                sentenceId = item.optLong("sentenceId"),
                bookTitle = item.optString("bookTitle", ""),
                category = item.optString("category", "key"),
                colorHex = item.optString("colorHex", "#000000"),
                themeId = item.optString("themeId", ""),
                text = item.optString("text", ""),
                note = item.optString("note", ""),
                createdAt = item.optLong("createdAt"),
                updatedAt = item.optLong("updatedAt"),
                deleted = item.optBoolean("deleted", false),
                deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt"),
            )
        }
        return results
    }
}
