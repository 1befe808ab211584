package com.obvinor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvinor.data.AppLog
import com.obvinor.data.BookDao
import com.obvinor.data.RecentBook
import com.obvinor.data.RecentBooks
import com.obvinor.data.SyncPrefs
import com.obvinor.epub.EpubBook
import com.obvinor.reader.EpubImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open the file the user selected in the picker.
 *
 * Delegates to [openAndPrepareBook] for local parsing. When sync is configured the
 * book is then uploaded; a failed upload is recorded on the book's row but
 * leaves the opened book in place.
 */
internal suspend fun openPickedBook(
    picked: MutableState<Uri?>,
    book: MutableState<EpubBook?>,
    status: MutableState<String?>,
    context: Context,
    dao: BookDao,
    prefs: SyncPrefs,
    recents: RecentBooks,
    recentBooks: MutableState<List<RecentBook>>,
) {
    // With no picked file this returns before touching the status or the open book.
    val uri = picked.value ?: return
    status.value = "Parsing\u2026"
    val result = withContext(Dispatchers.IO) { openAndPrepareBook(context, uri, dao, recents) }
    // On failure the book already open stays shown; only the status text changes.
    result.onFailure { err ->
        AppLog.write(context, "book_open_failed", err.message.orEmpty().take(180))
        status.value = "Could not open: ${err.message}"
        return
    }
    // This cannot throw, because the failure branch above has already returned.
    val (epub, upload) = result.getOrThrow()
    EpubImages.clear()
    book.value = epub
    status.value = null
    // Refreshed before the upload so the drawer does not wait on the network.
    recentBooks.value = recents.list()   // update drawer immediately
    if (!prefs.configured) return
    // Runs only after the new book is shown, so a failed upload never closes it.
    val uploadRes = withContext(Dispatchers.IO) { uploadToCloud(prefs, upload, dao) }
    uploadRes.onFailure { err ->
        AppLog.write(context, "book_upload_failed", "hash=${upload.bookHash.take(12)} message=${err.message.orEmpty().take(120)}")
        dao.markCloudError(upload.bookHash, err.message.orEmpty().take(180), System.currentTimeMillis())
    }
    uploadRes.onSuccess { AppLog.write(context, "book_uploaded", "hash=${upload.bookHash.take(12)} size=${upload.sizeBytes}") }
}
