package com.obvinor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.obvinor.data.AppLog
import com.obvinor.data.BookmarkDao
import com.obvinor.data.HighlightDao
import com.obvinor.data.ReadingStateDao
import com.obvinor.data.SyncClient
import com.obvinor.data.SyncService
import com.obvinor.data.syncFailureText
import com.obvinor.data.syncSuccessText
import com.obvinor.epub.EpubBook

/**
 * Syncs the open book's highlights, bookmarks and reading state with the server at [syncUrl] and
 * puts the outcome in [syncStatus]. Without a URL or token nothing is sent.
 */
internal suspend fun autoSync(
    syncUrl: MutableState<String>,
    syncToken: MutableState<String>,
    syncStatus: MutableState<String>,
    dao: HighlightDao,
    bookmarkDao: BookmarkDao,
    readingStateDao: ReadingStateDao,
    book: EpubBook,
    context: Context,
    reason: String,
) {
    val url = syncUrl.value.trim()
    val token = syncToken.value.trim()
    if (url.isEmpty() || token.isEmpty()) {
        setSyncStatus(syncStatus, "Sync is off: enter the sync URL and token.")
        return
    }
    setSyncStatus(syncStatus, "Syncing...")
    runCatching { SyncService(dao, bookmarkDao, readingStateDao, SyncClient(url, token)).syncBook(book.contentHash) }
        .onSuccess { setSyncStatus(syncStatus, syncSuccessText(reason, it)) }
        .onFailure {
            setSyncStatus(syncStatus, syncFailureText(it))
            AppLog.write(context, "sync_failed", it.message.orEmpty().take(180))
        }
}

internal fun setSyncStatus(syncStatus: MutableState<String>, value: String) { syncStatus.value = value }

/** "#rrggbb" of a colour, alpha dropped. */
internal fun hex(color: Color): String = "#%06x".format(color.toArgb() and 0xFFFFFF)
