/*
 * A spine document left out, with its reason and block count.
 */
package com.obvinor.epub

data class ExcludedDoc(
    val href: String,
    val reason: String,
    val blocks: Int,
)
