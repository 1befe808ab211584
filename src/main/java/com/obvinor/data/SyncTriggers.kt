package com.obvinor.data

/**
 * Latest local edit clock across all highlights and bookmarks, or null when
 * there are none.
 */
fun latestSyncEditClock(
    highlights: Collection<HighlightEntity>,
    bookmarks: Collection<BookmarkEntity>,
): Long? = (
    highlights.asSequence().map { it.updatedAt } +
        bookmarks.asSequence().map { it.updatedAt }
    ).maxOrNull()
