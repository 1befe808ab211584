/*
 * Flips the bookmark state of the current anchor for a book keyed by its content hash: an existing
 * bookmark gets a tombstone timestamp instead of being deleted, otherwise a new entity is
 * upserted.
 */
package com.obvinor.ui

import androidx.compose.runtime.MutableState
import com.obvinor.data.BookmarkDao
import com.obvinor.data.BookmarkEntity
import com.obvinor.epub.EpubBook
import com.obvinor.reader.Card
import com.obvinor.reader.bookmarkLabel

/**
 * Add/remove a bookmark for the top card. Removal tombstones the bookmark
 * rather than deleting it.
 */
internal suspend fun toggleBookmark(
    currentBookmarked: Boolean,
    bookmarkDao: BookmarkDao,
    book: EpubBook,
    currentAnchor: Long,
    currentCard: Card,
    docIndex: MutableState<Int>,
) {
    if (currentBookmarked) {
        bookmarkDao.tombstone(book.contentHash, currentAnchor, System.currentTimeMillis())
    } else {
        val now = System.currentTimeMillis()
        // Both trailing timestamp arguments share one `now` value so they start equal, and the
        // label is built from the current card and document index.
        bookmarkDao.upsert(
            BookmarkEntity(
                book.contentHash,
                currentAnchor,
                docIndex.value,
                bookmarkLabel(currentCard, docIndex.value),
                now,
                now,
            ),
        )
    }
}
