/*
 * Turns an entity-based content-type function into an index-based one by looking up items[index];
 * an index outside items throws.
 */
package com.obvinor.ui

import com.obvinor.data.HighlightEntity

class HighlightItemContentType(
    private val contentType: Function1<HighlightEntity, Any?>,
    private val items: List<HighlightEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
