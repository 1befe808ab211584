/*
 * Forwards every argument unchanged to autoSync and adds the fixed final argument "Synced", so
 * callers never pass that value themselves.
 */
package com.obvinor.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvinor.data.BookmarkDao
import com.obvinor.data.HighlightDao
import com.obvinor.data.ReadingStateDao
import com.obvinor.epub.EpubBook

internal suspend fun autoSyncSynced(
    syncUrl: MutableState<String>,
    syncToken: MutableState<String>,
    syncStatus: MutableState<String>,
    dao: HighlightDao,
    bookmarkDao: BookmarkDao,
    readingStateDao: ReadingStateDao,
    book: EpubBook,
    context: Context
) {
    autoSync(syncUrl, syncToken, syncStatus, dao, bookmarkDao, readingStateDao, book, context, "Synced")
}
