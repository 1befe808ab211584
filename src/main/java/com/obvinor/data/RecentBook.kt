/*
 * One recently opened book, where uri identifies it and openedAt orders it.
 */
package com.obvinor.data

data class RecentBook(
    val title: String,
    val uri: String,
    val openedAt: Long,
)
