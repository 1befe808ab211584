/*
 * Opens the built-in article as the current book. The article is read from its state, prepared on
 * the IO dispatcher, shown, and added to the recent list. When sync is configured, the book is
 * then uploaded, and any upload failure is recorded against the book's hash. After an article is
 * found, the article state is cleared on each normal exit.
 */
package com.obvinor

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvinor.data.AppLog
import com.obvinor.data.BookDao
import com.obvinor.data.BuiltInArticle
import com.obvinor.data.RecentBook
import com.obvinor.data.RecentBooks
import com.obvinor.data.SyncPrefs
import com.obvinor.epub.EpubBook
import com.obvinor.reader.EpubImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openBuiltInArticle(
    recents: RecentBooks,
    syncPrefs: SyncPrefs,
    context: Context,
    articleState: MutableState<BuiltInArticle?>,
    statusState: MutableState<String?>,
    bookDao: BookDao,
    bookState: MutableState<EpubBook?>,
    recentBooksState: MutableState<List<RecentBook>>,
) {
    val article = readBuiltInArticle(articleState) ?: return
    setStatus(statusState, "Opening Oliver Kell article...")
    val opened = withContext(Dispatchers.IO) { materializeAndPrepare(context, article, bookDao, recents) }
        .onFailure {
            AppLog.write(context, "builtin_article_open_failed", it.message.orEmpty().take(180))
            setStatus(statusState, "Could not open article: ${it.message}")
            setBuiltInArticle(articleState, null)
        }
        .getOrNull() ?: return
    val (book, upload) = opened
    EpubImages.clear()
    setBook(bookState, book)
    setStatus(statusState, null)
    // The recent list is read again here because materializeAndPrepare was given recents and may
    // have changed it.
    setRecentBooks(recentBooksState, recents.list())
    if (!syncPrefs.configured) {
        setBuiltInArticle(articleState, null)
        return
    }
    // Upload errors are logged with only the first 12 characters of the hash and stored through
    // markCloudError with the current time. They never reach the status text, since the book is
    // already open.
    withContext(Dispatchers.IO) { uploadBook(syncPrefs, upload, bookDao) }
        .onFailure {
            AppLog.write(
                context,
                "book_upload_failed",
                "hash=${upload.bookHash.take(12)} message=${it.message.orEmpty().take(120)}",
            )
            bookDao.markCloudError(upload.bookHash, it.message.orEmpty().take(180), System.currentTimeMillis())
        }
        .onSuccess {
            AppLog.write(context, "book_uploaded", "hash=${upload.bookHash.take(12)} size=${upload.sizeBytes}")
        }
    setBuiltInArticle(articleState, null)
}
