package com.obvinor.data

/**
 * Row-level merge of local and remote sync rows, keyed by bookHash + sentenceId. The newer
 * updatedAt wins; on equal clocks neither side moves.
 */
object SyncMerge {
    /** [applyLocally]: remote rows newer than the local one or missing locally. [push]: the reverse. */
    data class Merge<T>(val applyLocally: List<T>, val push: List<T>)

    fun merge(local: List<HighlightEntity>, remote: List<HighlightEntity>): Merge<HighlightEntity> =
        mergeBy(local, remote, { it.bookHash to it.sentenceId }, { it.updatedAt })

    fun mergeBookmarks(local: List<BookmarkEntity>, remote: List<BookmarkEntity>): Merge<BookmarkEntity> =
        mergeBy(local, remote, { it.bookHash to it.sentenceId }, { it.updatedAt })

    private fun <T> mergeBy(local: List<T>, remote: List<T>, key: (T) -> Any, clock: (T) -> Long): Merge<T> {
        val localByKey = local.associateBy(key)
        val remoteByKey = remote.associateBy(key)
        val applyLocally = remote.filter { r -> localByKey[key(r)]?.let { clock(r) > clock(it) } ?: true }
        val push = local.filter { l -> remoteByKey[key(l)]?.let { clock(l) > clock(it) } ?: true }
        return Merge(applyLocally, push)
    }
}
