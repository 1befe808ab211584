/*
 * Writes a built-in article out as a file and passes it to prepareBook as Markdown; any exception
 * from either step becomes a failed Result.
 */
package com.obvinor

import android.content.Context
import com.obvinor.data.BookDao
import com.obvinor.data.BookUpload
import com.obvinor.data.BuiltInArticle
import com.obvinor.data.BuiltInLibrary
import com.obvinor.data.RecentBooks
import com.obvinor.epub.EpubBook
import com.obvinor.text.ReaderFileType

internal suspend fun materializeAndPrepare(
    context: Context,
    article: BuiltInArticle,
    dao: BookDao,
    recents: RecentBooks
): Result<Pair<EpubBook, BookUpload>> = runCatching {
    val file = BuiltInLibrary.materialize(context, article)
    // The display name is the article title plus .md, so an article titled Intro becomes Intro.md.
    prepareBook(
        context = context,
        bookDao = dao,
        recentBooks = recents,
        tempFile = file,
        displayName = "${article.title}.md",
        fileType = ReaderFileType.MARKDOWN
    )
}
