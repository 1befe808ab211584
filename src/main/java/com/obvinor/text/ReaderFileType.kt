/*
 * Classifies a document from its display name's extension and an optional MIME type, either of
 * which is enough to match.
 */
package com.obvinor.text

import java.util.Locale

enum class ReaderFileType { EPUB, MARKDOWN, TEXT, PDF, UNSUPPORTED }

fun readerFileType(displayName: String, mimeType: String? = null): ReaderFileType {
    // Text after '?' is dropped and a name without a dot gives an empty extension, so
    // "notes.MD?x=1" yields "md".
    val extension = displayName.substringBefore('?').substringAfterLast('.', "")
        .lowercase(Locale.ROOT)
    val mime = mimeType.orEmpty().lowercase(Locale.ROOT)
    return when {
        extension == "epub" || mime == "application/epub+zip" -> ReaderFileType.EPUB
        extension == "md" || extension == "markdown" || mime == "text/markdown" -> ReaderFileType.MARKDOWN
        extension == "txt" || extension == "text" || mime == "text/plain" -> ReaderFileType.TEXT
        extension == "pdf" || mime == "application/pdf" -> ReaderFileType.PDF
        extension.isBlank() && mime.startsWith("text/") -> ReaderFileType.TEXT
        else -> ReaderFileType.UNSUPPORTED
    }
}
