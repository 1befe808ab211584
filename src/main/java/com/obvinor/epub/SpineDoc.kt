/*
 * Bundles one spine document's href, spine index, blocks and sentence strings.
 */
package com.obvinor.epub

data class SpineDoc(
    val href: String,
    val spineIndex: Int,
    val blocks: List<Block>,
    val sentences: List<String>,
)
