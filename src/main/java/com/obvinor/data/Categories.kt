/*
 * Looks up a Category by its slug, returning null for unknown slugs.
 */
package com.obvinor.data

import com.obvinor.ui.Category

/** Category slug -> Category. */
object Categories {
    fun parse(slug: String): Category? = bySlug[slug]

    private val bySlug = Category.entries.associateBy { it.slug }
}
