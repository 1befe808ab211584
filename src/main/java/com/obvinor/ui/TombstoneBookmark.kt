package com.obvinor.ui

import com.obvinor.data.BookmarkDao
import com.obvinor.data.BookmarkEntity
import com.obvinor.epub.EpubBook

/** Tombstone a bookmark. */
internal suspend fun tombstoneBookmark(bookmarkDao: BookmarkDao, book: EpubBook, bm: BookmarkEntity) =
    bookmarkDao.tombstone(book.contentHash, bm.sentenceId, System.currentTimeMillis())
