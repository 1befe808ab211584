/*
 * Collects page indices and writes the matching card's firstId into the shared anchor state.
 */
package com.obvinor.ui

import androidx.compose.runtime.MutableState
import com.obvinor.reader.Card
import kotlinx.coroutines.flow.FlowCollector

internal class CardAnchorCollector(
    private val cards: List<Card>,
    private val anchorId: MutableState<Long>,
) : FlowCollector<Int> {
    /**
     * Indices outside cards leave the anchor unchanged.
     */
    override suspend fun emit(value: Int) { cards.getOrNull(value)?.let { anchorId.value = it.firstId } }
}
