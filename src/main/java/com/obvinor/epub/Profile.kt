package com.obvinor.epub

/** Per-book profile: class names → semantic role. */
data class Profile(
    val name: String,
    val caption: Set<String> = emptySet(),
    val callout: Set<String> = emptySet(),
    val quote: Set<String> = emptySet(),
    val attrib: Set<String> = emptySet(),
    val index: Set<String> = emptySet(),
    val toc: Set<String> = emptySet(),
    val frontmatter: Set<String> = emptySet(),
)
