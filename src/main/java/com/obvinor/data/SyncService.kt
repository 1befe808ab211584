package com.obvinor.data

/**
 * One sync round trip for a book: send the local rows to the sync server, then
 * apply the merged remote changes locally.
 */
class SyncService(
    private val dao: HighlightDao,
    private val bookmarkDao: BookmarkDao,
    private val readingStateDao: ReadingStateDao,
    private val client: SyncClient,
) {
    data class Report(val pushed: Int, val pulled: Int)

    /**
     * Highlights and bookmarks are merged and upserted before reading state. The counts mix all
     * three kinds of row.
     */
    suspend fun syncBook(bookHash: String): Report {
        val localHighlights = dao.allIncludingTombstones(bookHash)
        val localBookmarks = bookmarkDao.allIncludingTombstones(bookHash)
        val localState = readingStateDao.find(bookHash)

        val remote = client.sync(
            bookHash,
            SyncPayload(
                highlights = localHighlights,
                bookmarks = localBookmarks,
                readingState = localState,
            ),
        )

        val hl = SyncMerge.merge(localHighlights, remote.highlights)
        val bm = SyncMerge.mergeBookmarks(localBookmarks, remote.bookmarks)
        hl.applyLocally.forEach { dao.upsert(it) }
        bm.applyLocally.forEach { bookmarkDao.upsert(it) }

        // Reading state is compared by its updatedAt clock; a newer remote
        // state replaces the local one.
        val remoteState = remote.readingState
        /**
         * The comparison is strict, so equal clocks pick neither side. A missing side counts as 0,
         * so with local at 5 and no remote state, local wins and adds 1 to pushed.
         */
        val stateLocalWins = localState != null &&
            localState.updatedAt > (remoteState?.updatedAt ?: 0L)
        val stateRemoteWins = remoteState != null &&
            remoteState.updatedAt > (localState?.updatedAt ?: 0L)
        if (stateRemoteWins) {
            // This is non-null here because stateRemoteWins requires remoteState != null.
            readingStateDao.upsert(remoteState)
        }

        /**
         * The local state was already sent in the payload. A local win only changes this count.
         */
        val pushed = hl.push.size + bm.push.size + if (stateLocalWins) 1 else 0
        val pulled = hl.applyLocally.size + bm.applyLocally.size + if (stateRemoteWins) 1 else 0
        return Report(pushed, pulled)
    }
}
