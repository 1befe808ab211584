package com.obvinor.ui

import androidx.compose.runtime.Composable
import com.obvinor.data.BookmarkDao
import com.obvinor.data.HighlightDao
import com.obvinor.data.HighlightRepository
import com.obvinor.data.ReadingStateDao
import com.obvinor.epub.EpubBook

@Composable
fun ReaderScreen(book: EpubBook, repo: HighlightRepository, dao: HighlightDao, bookmarkDao: BookmarkDao, readingStateDao: ReadingStateDao, onBack: () -> Unit) {
}
