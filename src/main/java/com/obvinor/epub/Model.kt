package com.obvinor.epub

/** True for block types whose text is split into sentences. */
val Block.carriesSentences: Boolean
    get() = when (type) {
        // Every other type, headings and captions included, never adds to sentence statistics.
        BlockType.PARA, BlockType.QUOTE, BlockType.CALLOUT, BlockType.LIST -> true
        else -> false
    }
