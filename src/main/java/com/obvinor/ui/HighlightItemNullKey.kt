/*
 * Ignores whatever argument it gets and always returns null.
 */
package com.obvinor.ui

object HighlightItemNullKey : Function1<Any, Any?> {
    override fun invoke(value: Any): Any? = null
}
