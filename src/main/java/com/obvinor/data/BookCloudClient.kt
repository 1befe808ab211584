/*
 * Uploads one book file over HTTP with a PUT to a URL keyed by the book hash, streaming the file
 * as the body and sending its metadata as request headers. upload runs on the IO dispatcher and
 * builds the path with encodePath. It picks the Content-Type with contentType and passes the
 * free-text headers through cleanHeader. A status outside 200..299 becomes an
 * IllegalStateException carrying the code and error body, and the connection is disconnected
 * whether the call succeeds or throws.
 */
package com.obvinor.data

import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookCloudClient(
    private val baseUrl: String,
    private val token: String,
    private val timeoutMs: Int = 30_000,
) {
    suspend fun upload(book: BookUpload) = withContext(Dispatchers.IO) {
        // trimEnd keeps a baseUrl ending in "/" from producing "//books", and the hash is encoded
        // so it stays a single path segment.
        val endpoint = URL(baseUrl.trimEnd('/') + "/books/" + encodePath(book.bookHash))
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.doOutput = true
        // The body length is declared from the file's current length, so the file streams without
        // being buffered in memory.
        connection.setFixedLengthStreamingMode(book.file.length())
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", contentType(book.fileName, book.fileType))
        connection.setRequestProperty("X-Book-Title", cleanHeader(book.title))
        connection.setRequestProperty("X-Book-File-Name", cleanHeader(book.fileName))
        connection.setRequestProperty("X-Book-File-Type", cleanHeader(book.fileType))
        connection.setRequestProperty("X-Book-Size-Bytes", book.sizeBytes.toString())
        connection.setRequestProperty("X-Book-Sha256", book.sha256)
        try {
            FileInputStream(book.file).use { input ->
                connection.outputStream.use { output ->
                    input.copyTo(output)
                }
            }

            // The status is read only after the output stream is closed, which is when the full
            // body has been sent.
            val code = connection.responseCode
            if (code !in 200..299) {
                // errorStream can be null, and orEmpty then leaves only the code in the message.
                val body = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                throw IllegalStateException("book upload failed: HTTP $code $body")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun encodePath(value: String): String {
        // URLEncoder writes form encoding, where a space becomes "+", which is wrong in a path, so
        // "a b/c" becomes "a%20b%2Fc".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    // Header values must stay on one line, within a sane length and in printable ASCII: the
    // platform HTTP stack throws on any other character, so those and "%" go percent-encoded as
    // UTF-8 ("Café" becomes "Caf%C3%A9").
    private fun cleanHeader(value: String): String {
        return value.replace('\r', ' ').replace('\n', ' ').take(180)
            .replace(Regex("[^ -~]+|%")) { URLEncoder.encode(it.value, "UTF-8") }
    }

    private fun contentType(fileName: String, fileType: String): String {
        // fileType is checked before the extension, so type "EPUB" with name "x.txt" gives epub,
        // and anything unmatched falls to plain text.
        val normalizedType = fileType.lowercase()
        val normalizedName = fileName.lowercase()
        return when {
            normalizedType == "epub" || normalizedName.endsWith(".epub") -> "application/epub+zip"
            normalizedType == "markdown" || normalizedName.endsWith(".md") || normalizedName.endsWith(".markdown") -> "text/markdown; charset=utf-8"
            else -> "text/plain; charset=utf-8"
        }
    }
}
