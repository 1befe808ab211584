/*
 * Kinds of block; only PARA, QUOTE, CALLOUT and LIST carry sentences.
 */
package com.obvinor.epub

enum class BlockType {
    PARA, HEAD, FIG, CAPTION, CALLOUT, TABLE, QUOTE, ATTRIB, LIST, INDEX,
    RUNHEAD, FRONT, TOC,
}
