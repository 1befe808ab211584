package com.obvinor.data

/** A bundled study article, shipped as a Markdown asset. */
data class BuiltInArticle(val id: String, val title: String, val group: String, val asset: String)
