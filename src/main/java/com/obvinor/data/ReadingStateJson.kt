/*
 * Converts a reading position to and from org.json objects: encode turns a null state into null
 * and otherwise writes the fields flat, while decode reads them from a readingState object nested
 * in a larger root.
 */
package com.obvinor.data

import org.json.JSONObject

object ReadingStateJson {
    fun encode(state: ReadingStateEntity?): JSONObject? = state?.let { reading ->
        JSONObject()
            .put("bookHash", reading.bookHash)
            .put("bookTitle", reading.bookTitle)
            .put("docIndex", reading.docIndex)
            .put("sentenceId", reading.sentenceId)
            .put("updatedAt", reading.updatedAt)
    }

    fun decode(root: JSONObject): ReadingStateEntity? {
        val source = root.optJSONObject("readingState") ?: return null
        val bookHash = source.optString("bookHash")
        // Without a bookHash there is no primary key, so a missing or blank one drops the whole
        // state.
        if (bookHash.isBlank()) return null
        // Any absent field takes a default, with sentenceId falling back to -1 and updatedAt to 0.
        return ReadingStateEntity(
            bookHash = bookHash,
            bookTitle = source.optString("bookTitle", ""),
            docIndex = source.optInt("docIndex", 0),
            sentenceId = source.optLong("sentenceId", -1L),
            updatedAt = source.optLong("updatedAt", 0L),
        )
    }
}
