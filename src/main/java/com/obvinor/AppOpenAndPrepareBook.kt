/*
 * Checks a picked document's type, copies its bytes into the app cache, and passes the cached file
 * to prepareBook. Every failure, including the PDF and unsupported-type rejections raised through
 * error, is caught by runCatching and returned as a failed Result rather than thrown.
 */
package com.obvinor

import android.content.Context
import android.net.Uri
import com.obvinor.data.BookDao
import com.obvinor.data.BookUpload
import com.obvinor.data.RecentBooks
import com.obvinor.epub.EpubBook
import com.obvinor.text.ReaderFileType
import com.obvinor.text.readerCacheFileName
import com.obvinor.text.readerFileType
import java.io.File

internal suspend fun openAndPrepareBook(context: Context, uri: Uri, dao: BookDao, books: RecentBooks): Result<Pair<EpubBook, BookUpload>> {
    return runCatching {
        // Uses a fixed name when the provider reports no display name, so type detection still
        // gets a name to work from.
        val fileName = context.displayName(uri) ?: "open-book"
        val fileType = readerFileType(fileName, context.contentResolver.getType(uri))
        if (fileType == ReaderFileType.PDF) error("PDF is not supported in this Android reader yet. Open an EPUB, Markdown, or text file.")
        if (fileType == ReaderFileType.UNSUPPORTED) error("Unsupported file. Open an EPUB, Markdown, or text file.")
        val tempDir = context.cacheDir
        val tempFile = File(tempDir, readerCacheFileName(uri.toString(), fileType))
        // Copy the picked document into the cache so it can be read as a plain file.
        context.openBookInput(uri).use { input ->
            tempFile.outputStream().use { output -> input.copyTo(output) }
        }
        prepareBook(context, dao, books, tempFile, fileName, fileType)
    }
}
