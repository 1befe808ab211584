package com.obvinor.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.obvinor.reader.Card

/**
 * Keep the resume anchor in sync with the page being read.
 */
internal suspend fun syncAnchorFromPage(pagerState: PagerState, cards: List<Card>, anchorId: MutableState<Long>) {
    // Emits the current page at once, then only changed pages, and runs until the caller is
    // cancelled.
    snapshotFlow { pagerState.currentPage }
        .collect(CardAnchorCollector(cards, anchorId))
}
