/*
 * Toggles a key-category highlight on one text piece through the repository.
 */
package com.obvinor.ui

import com.obvinor.data.HighlightRepository
import com.obvinor.epub.EpubBook
import com.obvinor.reader.Piece

/**
 * Sends the theme's key colour as hex together with the theme id and the piece text.
 */
internal suspend fun toggleHighlight(repository: HighlightRepository, book: EpubBook, piece: Piece.Text, theme: ReadingTheme) =
    repository.toggle(
        book.contentHash,
        book.title,
        piece.id,
        Category.KEY,
        hex(theme.categoryColor(Category.KEY)),
        theme.id,
        piece.text,
    )
