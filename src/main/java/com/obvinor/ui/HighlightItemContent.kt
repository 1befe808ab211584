package com.obvinor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvinor.data.HighlightDao
import com.obvinor.data.HighlightEntity

// Lazy-list item body: renders the highlight at the given index as a row.
class HighlightItemContent(
    private val items: List<HighlightEntity>,
    private val theme: ReadingTheme,
    private val dao: HighlightDao,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. Every row gets the same theme and dao.
        HighlightRow(items[index], theme, dao)
    }
}
