/*
 * Index-based key lookup that applies the entity key function to items[index]; an out-of-range
 * index throws.
 */
package com.obvinor.ui

import com.obvinor.data.HighlightEntity

class HighlightItemKey(
    private val key: Function1<HighlightEntity, Any>,
    private val items: List<HighlightEntity>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
