package com.obvinor.epub

/** One rendered block. [text] is its visible text; [type] says what kind of block it is. */
data class Block(
    val type: BlockType,
    val text: String = "",
    val level: Int = 0,
    /** Image source(s) of a figure. */
    val srcs: List<String> = emptyList(),
    val caption: String? = null,
)
