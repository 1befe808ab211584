/*
 * Pure list updates that RecentBooks applies between loading and saving.
 */
package com.obvinor.data

/**
 * Reopening a uri replaces its old entry, so no uri appears twice; the list is newest first and
 * cut to limit.
 */
fun rememberRecentBook(
    current: List<RecentBook>,
    title: String,
    uri: String,
    openedAt: Long,
    limit: Int = 12,
): List<RecentBook> = (current.filterNot { it.uri == uri } + RecentBook(title, uri, openedAt))
    .sortedByDescending { it.openedAt }
    .take(limit)

fun forgetRecentBook(
    current: List<RecentBook>,
    uri: String,
): List<RecentBook> = current.filterNot { it.uri == uri }
