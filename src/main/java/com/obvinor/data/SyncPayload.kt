package com.obvinor.data

/** One book's sync rows, tombstones included: what is sent, and what the server answers. */
data class SyncPayload(
    val highlights: List<HighlightEntity>,
    val bookmarks: List<BookmarkEntity>,
    val readingState: ReadingStateEntity?,
)
