/*
 * Builds a cache file name from the URI's 32-bit hash in hex and an extension picked by file type,
 * so the same URI and type always give the same name.
 */
package com.obvinor.text

internal fun readerCacheFileName(uri: String, fileType: ReaderFileType): String {
    val extension = when (fileType) {
        ReaderFileType.EPUB -> "epub"
        ReaderFileType.MARKDOWN -> "md"
        ReaderFileType.TEXT -> "txt"
        ReaderFileType.PDF, ReaderFileType.UNSUPPORTED -> "book"
    }
    return "open-${uri.hashCode().toUInt().toString(16)}.$extension"
}
