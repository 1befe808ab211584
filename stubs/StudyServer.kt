// STAND-IN, not part of the app: a small local replacement for the Study Reader sync and update
// backend, which cannot be had here. It listens on 127.0.0.1 only and keeps everything in memory.
//  - PUT  /books/{hash}      stores an uploaded book with its X-Book-* headers (Bearer token, else 401)
//  - POST /sync/{hash}       answers with the highlights, bookmarks and reading state it held for the
//                            book, then stores the merge of those with the rows sent: per
//                            bookHash + sentenceId the newer updatedAt wins, tombstones are kept
//                            (Bearer token, else 401)
//  - GET  /app/latest.json   the update manifest of the version it was started with (404 without one)
//  - GET  /app/study-reader.apk  the APK file it was given
// Start (README): mvn -B -q test-compile exec:java -Dexec.mainClass=stubs.StudyServerKt
//   -Dexec.classpathScope=test -Dexec.args="--port 8787 --token secret [--version-code 2
//   --version-name 1.1.0 --apk path/to/app.apk]"
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class StudyServer(port: Int, private val token: String, private val update: Update? = null) {
    class Update(val versionCode: Long, val versionName: String, val apk: File)
    class StoredBook(val bytes: ByteArray, val headers: Map<String, String>)

    private class BookRows {
        val highlights = LinkedHashMap<Long, JSONObject>()
        val bookmarks = LinkedHashMap<Long, JSONObject>()
        var readingState: JSONObject? = null
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val books = HashMap<String, StoredBook>()
    private val rows = HashMap<String, BookRows>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/books/") { exchange -> respond(exchange) { putBook(exchange) } }
        server.createContext("/sync/") { exchange -> respond(exchange) { sync(exchange) } }
        server.createContext("/app/") { exchange -> respond(exchange) { appUpdate(exchange) } }
    }

    fun start(): StudyServer = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun storedBook(hash: String): StoredBook? = books[hash]

    private fun authorized(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"

    private fun pathKey(exchange: HttpExchange, prefix: String) =
        java.net.URLDecoder.decode(exchange.requestURI.rawPath.removePrefix(prefix), "UTF-8")

    @Synchronized
    private fun putBook(exchange: HttpExchange): Pair<Int, ByteArray> {
        if (exchange.requestMethod != "PUT") return 405 to "method not allowed".toByteArray()
        if (!authorized(exchange)) return 401 to "unauthorized".toByteArray()
        val hash = pathKey(exchange, "/books/")
        val headers = exchange.requestHeaders.filterKeys { it.startsWith("X-book-", ignoreCase = true) }
            .mapValues { it.value.first() }
        books[hash] = StoredBook(exchange.requestBody.readBytes(), headers)
        return 200 to JSONObject().put("stored", hash).put("size", books.getValue(hash).bytes.size).toString().toByteArray()
    }

    @Synchronized
    private fun sync(exchange: HttpExchange): Pair<Int, ByteArray> {
        if (exchange.requestMethod != "POST") return 405 to "method not allowed".toByteArray()
        if (!authorized(exchange)) return 401 to "unauthorized".toByteArray()
        val held = rows.getOrPut(pathKey(exchange, "/sync/")) { BookRows() }
        val answer = JSONObject()
            .put("highlights", JSONArray(held.highlights.values.toList()))
            .put("bookmarks", JSONArray(held.bookmarks.values.toList()))
            .put("readingState", held.readingState ?: JSONObject.NULL)
            .toString()
        val sent = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        mergeInto(held.highlights, sent.optJSONArray("highlights"))
        mergeInto(held.bookmarks, sent.optJSONArray("bookmarks"))
        sent.optJSONObject("readingState")?.let { state ->
            if (state.optLong("updatedAt") > (held.readingState?.optLong("updatedAt") ?: Long.MIN_VALUE)) held.readingState = state
        }
        return 200 to answer.toByteArray()
    }

    private fun mergeInto(held: MutableMap<Long, JSONObject>, sent: JSONArray?) {
        for (i in 0 until (sent?.length() ?: 0)) {
            val row = sent!!.optJSONObject(i) ?: continue
            val key = row.optLong("sentenceId")
            val current = held[key]
            if (current == null || row.optLong("updatedAt") > current.optLong("updatedAt")) held[key] = row
        }
    }

    private fun appUpdate(exchange: HttpExchange): Pair<Int, ByteArray> {
        val update = update ?: return 404 to "no update".toByteArray()
        return when (exchange.requestURI.path) {
            "/app/latest.json" -> 200 to JSONObject()
                .put("versionCode", update.versionCode)
                .put("versionName", update.versionName)
                .put("apk", "study-reader.apk")
                .toString().toByteArray()
            "/app/study-reader.apk" -> 200 to update.apk.readBytes()
            else -> 404 to "not found".toByteArray()
        }
    }

    private fun respond(exchange: HttpExchange, handle: () -> Pair<Int, ByteArray>) {
        val (code, body) = runCatching(handle).getOrElse { 500 to (it.message ?: "error").toByteArray() }
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val update = options["apk"]?.let {
        StudyServer.Update(options["version-code"]?.toLong() ?: 2L, options["version-name"] ?: "1.1.0", File(it))
    }
    val server = StudyServer(options["port"]?.toInt() ?: 8787, options["token"] ?: "secret", update).start()
    println("Study Reader stand-in server on http://127.0.0.1:${server.port} (sync, book upload" + (if (update != null) ", update ${update.versionName})" else ")"))
    Thread.currentThread().join()
}
