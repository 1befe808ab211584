package com.obvinor.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Talks to the sync server: POST {baseUrl}/sync/{bookHash} with the local rows as JSON
 * ("highlights", "bookmarks", "readingState"), answered with the server's rows in the same form.
 */
class SyncClient(
    private val baseUrl: String,
    private val token: String,
    private val timeoutMs: Int = 30_000,
) {
    suspend fun sync(bookHash: String, payload: SyncPayload): SyncPayload = withContext(Dispatchers.IO) {
        val endpoint = URL(baseUrl.trimEnd('/') + "/sync/" + URLEncoder.encode(bookHash, "UTF-8").replace("+", "%20"))
        val body = JSONObject()
            .put("highlights", HighlightJson.encodeArray(payload.highlights))
            .put("bookmarks", BookmarkJson.encodeArray(payload.bookmarks))
            .put("readingState", ReadingStateJson.encode(payload.readingState) ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(body.size)
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            connection.outputStream.use { it.write(body) }
            // Any code outside 2xx throws with "HTTP <code>", which syncFailureText reads.
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                throw IllegalStateException("sync failed: HTTP $code $error")
            }
            val answer = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            SyncPayload(
                highlights = HighlightJson.decode(answer),
                bookmarks = BookmarkJson.decode(answer),
                readingState = ReadingStateJson.decode(JSONObject(answer)),
            )
        } finally {
            connection.disconnect()
        }
    }
}
