/*
 * Moves the pager to the card covering the stored anchor id; a negative anchor leaves the pager
 * where it is.
 */
package com.obvinor.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.obvinor.reader.Card
import com.obvinor.reader.Paginator

/** Scroll the pager so [anchorId]'s covering card is visible. */
internal suspend fun scrollToAnchor(cards: List<Card>, pagerState: PagerState, anchorId: MutableState<Long>) {
    if (anchorId.value >= 0) {
        val target = Paginator.cardIndexFor(cards, anchorId.value)
        // Skips scrolling when the pager already shows the target card.
        if (target != pagerState.currentPage) pagerState.scrollToPage(target)
    }
}
