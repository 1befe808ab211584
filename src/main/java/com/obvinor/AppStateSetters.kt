package com.obvinor

import androidx.compose.runtime.MutableState
import com.obvinor.data.AppUpdater
import com.obvinor.data.BuiltInArticle
import com.obvinor.data.RecentBook
import com.obvinor.epub.EpubBook

// State reads and writes of the shelf, as the lifted open and update helpers call them.

internal fun readBuiltInArticle(articleState: MutableState<BuiltInArticle?>): BuiltInArticle? = articleState.value

internal fun setBuiltInArticle(articleState: MutableState<BuiltInArticle?>, value: BuiltInArticle?) { articleState.value = value }

internal fun setStatus(statusState: MutableState<String?>, value: String?) { statusState.value = value }

internal fun setBook(bookState: MutableState<EpubBook?>, value: EpubBook?) { bookState.value = value }

internal fun setRecentBooks(recentBooksState: MutableState<List<RecentBook>>, value: List<RecentBook>) { recentBooksState.value = value }

internal fun setUpdateStatus(updateStatus: MutableState<String?>, value: String?) { updateStatus.value = value }

internal fun setUpdateAvailable(updateAvailable: MutableState<AppUpdater.UpdateInfo?>, value: AppUpdater.UpdateInfo?) { updateAvailable.value = value }
