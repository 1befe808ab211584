package com.obvinor.data

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * The bundled study articles: Markdown stored as app assets, listed in a JSON index
 * and materialized into the app's files directory on first open.
 */
object BuiltInLibrary {
    private const val INDEX = "oliver_kell_articles_index.json"
    private const val ASSET_DIR = "oliver_kell_articles"

    /** All bundled article definitions. Empty if the index asset is missing or unreadable. */
    fun oliverKellArticles(context: Context): List<BuiltInArticle> = runCatching {
        // Any failure here (missing asset, bad JSON, or a missing id, title or asset key) yields
        // an empty list, never a partial one.
        val arr = JSONArray(context.assets.open(INDEX).bufferedReader().use { it.readText() })
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            BuiltInArticle(
                id = o.getString("id"),
                title = o.getString("title"),
                group = o.optString("group", "Oliver Kell").ifBlank { "Oliver Kell" },
                asset = o.getString("asset"),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Copies the Markdown asset into `filesDir/library/oliver_kell/<id>.md`
     * (once, unless the existing copy is empty) and returns the local file.
     */
    fun materialize(context: Context, article: BuiltInArticle): File {
        val dir = File(context.filesDir, "library/oliver_kell").apply { mkdirs() }
        val out = File(dir, "${article.id}.md")
        // The asset is copied to a .part file and renamed once whole, so an interrupted copy never
        // stands as the article and is redone; a zero-length file counts as missing too. A
        // non-empty copy is never refreshed from the asset.
        if (!out.exists() || out.length() == 0L) {
            val part = File(dir, "${article.id}.md.part")
            context.assets.open("$ASSET_DIR/${article.asset}").use { input ->
                part.outputStream().use { output -> input.copyTo(output) }
            }
            part.renameTo(out)
        }
        return out
    }
}
