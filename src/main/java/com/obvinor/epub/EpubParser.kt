package com.obvinor.epub

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/**
 * EPUB -> [EpubBook] structuring pipeline: OPF spine walk, XHTML block
 * extraction under a detected [Profiles] profile, caption pairing and
 * sentence segmentation in one pass.
 */
object EpubParser {

    /** Block-level tags the flattener promotes on. */
    private val BLOCK_TAGS = setOf("p", "h1", "h2", "h3", "h4", "h5", "h6",
        "div", "blockquote", "ul", "ol", "table", "figure")

    /** Containers kept whole: a <p> inside one is not promoted
     *  separately; a whole table/list/blockquote/figure is ONE block. */
    private val SELF_CONTAINED = setOf("table", "ul", "ol", "blockquote", "figure")

    private val HEADING_LEVEL = mapOf(
        "h1" to 1, "h2" to 2, "h3" to 3, "h3b" to 3, "h4" to 4, "h5" to 5, "h6" to 6)

    // Running heads like "4 0 2 T H E  F A C E S": leading printed-page
    // number in single digits + letter-spaced letters.
    private val LETTERSPACED = Regex("^[\\d\\s]*(?:[A-Za-z]\\s+){3,}[A-Za-z]?\\s*$")
    private val PAGE_ID = Regex("(?i)(^|_)page[_-]?\\d+$")
    private val WHITESPACE = Regex("\\s+")

    /** SHA-256 of the file's bytes, as "sha256:<hex>". */
    fun contentHash(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buf = ByteArray(65536)
            while (true) {
                val read = stream.read(buf)
                // read() returns -1 at end of stream.
                if (read <= 0) break
                md.update(buf, 0, read)
            }
        }
        // Each byte formats as two lowercase hex digits, negative bytes included. That makes 64
        // hex chars for the 32-byte digest.
        return "sha256:" + md.digest().joinToString("") { "%02x".format(it) }
    }

    /** EPUB entry point: parse [file] into an [EpubBook]. */
    fun parse(file: File): EpubBook = ZipFile(file).use { zip ->
        val opfPath = findOpf(zip)
        val opf = Jsoup.parse(zip.text(opfPath), "", Parser.xmlParser())
        val opfVersion = opf.selectFirst("package")?.attr("version")?.ifBlank { "?" } ?: "?"
        val title = opf.selectFirst("dc|title, title")?.text()?.ifBlank { null } ?: file.nameWithoutExtension
        val manifest = opf.select("item").associate { it.attr("id") to it.attr("href") }
        val spine = opf.select("itemref")
            .map { it.attr("idref") to (it.attr("linear").lowercase() != "no") }

        // 1. spine items; unreadable entries are skipped.
        data class Raw(val path: String, val linear: Boolean, val doc: Document)
        // Itemrefs with no manifest entry, or with an unreadable entry, are dropped. spineTotal
        // still counts them.
        val raws = spine.mapNotNull { (idref, linear) ->
            val href = manifest[idref] ?: return@mapNotNull null
            val path = resolve(opfPath, href)
            val content = runCatching { zip.text(path) }.getOrNull() ?: return@mapNotNull null
            Raw(path, linear, Jsoup.parse(content))
        }

        // 2. profile detection over all class names; script from the middle doc.
        val profile = Profiles.detect(raws.flatMap { r ->
            r.doc.select("[class]").flatMap { it.classNames() }
        })
        // With 5 docs this samples doc 2. With none, detection gets "".
        val script = Script.detect(
            raws.getOrNull(raws.size / 2)?.doc?.body()?.text()?.take(4000) ?: "")

        // 3. extraction + classification per doc.
        val docs = mutableListOf<SpineDoc>()
        val excluded = mutableListOf<ExcludedDoc>()
        var pageCount = 0
        var figures = 0
        var captions = 0
        for (r in raws) {
            pageCount += countPageMarkers(r.doc)
            val blocks = extractBlocks(r.doc, profile, r.path)
            // Captions are counted for every doc, including excluded ones. Figures are counted only
            // for kept docs.
            captions += pairCaptions(blocks)
            mergeEnumeratorBlocks(blocks)
            when {
                // The index check runs before the linear check, so a non-linear index doc is
                // recorded with the reason "index".
                isIndexDoc(blocks) ->
                    excluded += ExcludedDoc(r.path, "index", blocks.size)
                !r.linear ->
                    excluded += ExcludedDoc(r.path, "linear=no", blocks.size)
                else -> {
                    figures += blocks.count { it.type == BlockType.FIG }
                    val units = blocks
                        .filter { it.carriesSentences }
                        .flatMap { Segmenter.segment(it.text, script) }
                    // This index is the position among kept docs, not the position in the spine.
                    docs += SpineDoc(r.path, docs.size, blocks, units)
                }
            }
        }
        val hash = contentHash(file)
        EpubBook(title, hash, file.absolutePath, opfVersion, profile, script,
            spineCount = spine.size, docs = docs, excluded = excluded,
            pageMarkers = pageCount, figures = figures, figuresWithCaption = captions)
    }

    /** The entry's text -- EPUB entries are UTF-8 XML/XHTML. */
    private fun ZipFile.text(path: String): String =
        getEntry(path)?.let { String(getInputStream(it).readBytes()) }
            ?: error("missing entry: $path")

    /** OPF path via META-INF/container.xml; first *.opf fallback. */
    private fun findOpf(zip: ZipFile): String {
        val container = zip.getEntry("META-INF/container.xml")
            ?.let { String(zip.getInputStream(it).readBytes()) }
        container?.let { xml ->
            Regex("full-path=\"([^\"]+)\"").find(xml)?.let { return it.groupValues[1] }
        }
        // The fallback takes the first ".opf" entry in zip order, case-insensitive.
        return zip.entries().asSequence()
            .firstOrNull { it.name.endsWith(".opf", true) }
            ?.name ?: error("no OPF found")
    }

    /** href resolution against the base path's directory, '../' included;
     *  the fragment is dropped. */
    internal fun resolve(basePath: String, href: String): String {
        val dir = basePath.substringBeforeLast('/', "")
        val joined = if (dir.isEmpty()) href else "$dir/$href"
        val out = mutableListOf<String>()
        // Example: base "OEBPS/content.opf" with href "../img/a.png#f" gives "img/a.png". Extra
        // ".." at the root and empty segments are ignored.
        for (part in joined.substringBefore('#').split('/')) {
            when (part) {
                ".", "" -> {}
                ".." -> if (out.isNotEmpty()) out.removeAt(out.lastIndex)
                else -> out += part
            }
        }
        return out.joinToString("/")
    }

    /** Counts page-marker elements: page anchors, pagebreaks and page* classes. */
    private fun countPageMarkers(doc: Document): Int =
        doc.allElements.count {
            (it.tagName() == "a" && PAGE_ID.containsMatchIn(it.id())) ||
                it.attr("epub:type").contains("pagebreak") ||
                it.attr("role") == "doc-pagebreak" ||
                it.classNames().any { c -> c.startsWith("page", true) }
        }

    /** Running-head rule as a pure unit: single-digit printed-page
     *  number + letter-spaced letters. */
    internal fun isRunningHead(text: String): Boolean {
        val t = text.trim()
        // A leading digit is required, so letter-spaced text without a page number, such as "T H E
        // E N D", is kept as content.
        return t.isNotEmpty() && t.length <= 70 &&
            LETTERSPACED.matches(t) && t.first().isDigit()
    }

    private fun hasBlockDescendant(el: Element): Boolean =
        el.children().any { it.tagName() in BLOCK_TAGS || hasBlockDescendant(it) }

    /** <body> -> ordered [Block] list. Self-contained containers
     *  stay whole, mixed wrappers are traversed via their block children. */
    private fun extractBlocks(doc: Document, profile: Profile, docHref: String): MutableList<Block> {
        val body = doc.body()
        val out = mutableListOf<Block>()
        for (el in body.select(BLOCK_TAGS.joinToString(","))) {
            // Anything nested inside a table, list, blockquote or figure is already part of that
            // container's block, so it is not emitted twice.
            if (el.parents().any { it.tagName() in SELF_CONTAINED }) continue
            // A wrapper that has block children is skipped, because select() also returns those
            // children and they are emitted on their own. Self-contained containers are the
            // exception and stay one block.
            if (el.tagName() !in SELF_CONTAINED && hasBlockDescendant(el)) continue
            val classes = el.classNames().map(Profiles::normalizeClass).toSet()
            val tag = el.tagName()
            val text = el.text().replace(WHITESPACE, " ").trim()
            val images = el.select("img")
                .mapNotNull { it.attr("src").ifBlank { null }?.takeIf { s -> !s.startsWith("data:") } }
                .map { resolve(docHref, it) }

            when {
                tag == "figure" -> {
                    val cap = el.selectFirst("figcaption")?.text()?.trim()?.ifBlank { null }
                    out += Block(BlockType.FIG, caption = cap, srcs = images)
                }
                // The running-head check comes before the image check, so a running head is never
                // turned into a FIG, even if it holds an image.
                isRunningHead(text) -> out += Block(BlockType.RUNHEAD, text = text)
                // This comes before the table branch, so a table containing an image becomes a FIG
                // and not a TABLE or CALLOUT.
                images.isNotEmpty() -> out += Block(BlockType.FIG, text = text, srcs = images)
                tag == "table" -> {
                    val calloutCls = classes.any { it in profile.callout } ||
                        el.select("p").any { p ->
                            p.classNames().map(Profiles::normalizeClass).any { it in profile.callout }
                        }
                    out += Block(if (calloutCls) BlockType.CALLOUT else BlockType.TABLE, text = text)
                }
                tag == "ul" || tag == "ol" -> out += Block(BlockType.LIST, text = text)
                HEADING_LEVEL.containsKey(tag) ->
                    out += Block(BlockType.HEAD, text = text, level = HEADING_LEVEL[tag]!!)
                else -> {
                    // Class matching runs under the detected profile; class
                    // names found in HEADING_LEVEL mark untyped headings.
                    val type = when {
                        // The order decides ties: a block whose classes match several profile sets
                        // takes the first type listed here, with INDEX first.
                        classes.any { it in profile.index } -> BlockType.INDEX
                        classes.any { it in profile.caption } -> BlockType.CAPTION
                        classes.any { it in profile.callout } -> BlockType.CALLOUT
                        classes.any { it in profile.quote } -> BlockType.QUOTE
                        classes.any { it in profile.attrib } -> BlockType.ATTRIB
                        classes.any { it in profile.toc } -> BlockType.TOC
                        classes.any { it in profile.frontmatter } -> BlockType.FRONT
                        else -> null
                    }
                    when {
                        type != null -> out += Block(type, text = text)
                        // The class set keeps the class attribute's order, so when several classes
                        // name a heading level, the first one listed wins. "h3b" in HEADING_LEVEL
                        // is reachable only here, because no element tag can be "h3b".
                        classes.mapNotNull { HEADING_LEVEL[it] }.firstOrNull() != null -> {
                            val lvl = classes.mapNotNull { HEADING_LEVEL[it] }.first()
                            out += Block(BlockType.HEAD, text = text, level = lvl)
                        }
                        tag == "div" && text.isEmpty() -> {}  // empty wrapper: dropped
                        text.isNotEmpty() -> out += Block(BlockType.PARA, text = text)
                    }
                }
            }
        }
        return out
    }

    /** Caption<->figure pairing in document order: a caption-less FIG takes
     *  the text of the next CAPTION block, skipping running heads and empty
     *  paragraphs in between. Returns the number of captioned figures. */
    private fun pairCaptions(blocks: MutableList<Block>): Int {
        var paired = 0
        for (i in blocks.indices) {
            val b = blocks[i]
            if (b.type != BlockType.FIG) continue
            if (b.caption != null) { paired++; continue }
            var nextNonEmpty = i + 1
            // A running head or an empty paragraph between an image and its caption, for example
            // from a page break, does not stop the pairing.
            while (nextNonEmpty < blocks.size && (blocks[nextNonEmpty].type == BlockType.RUNHEAD ||
                    blocks[nextNonEmpty].type == BlockType.PARA && blocks[nextNonEmpty].text.isEmpty())) {
                nextNonEmpty++
            }
            if (nextNonEmpty < blocks.size && blocks[nextNonEmpty].type == BlockType.CAPTION) {
                // The CAPTION block stays in the list. Its text is copied into the figure.
                blocks[i] = b.copy(caption = blocks[nextNonEmpty].text)
                paired++
            }
        }
        return paired
    }

    // Enumeration-only paragraphs the flattener emitted as their own block.
    private val ENUM_ONLY = Regex("""\(?\d{1,3}[.)]|[A-Za-z][.)]""")

    /** Enumeration-only paragraphs ("I.", "(0)") merge into the following
     *  non-empty paragraph block; the enumerator block itself is removed. */
    private fun mergeEnumeratorBlocks(blocks: MutableList<Block>) {
        var i = 0
        while (i < blocks.size) {
            val b = blocks[i]
            if (b.type == BlockType.PARA && ENUM_ONLY.matches(b.text)) {
                val next = blocks.getOrNull(i + 1)
                if (next != null && next.type == BlockType.PARA && next.text.isNotEmpty()) {
                    blocks[i + 1] = next.copy(text = "${b.text} ${next.text}")
                }
                // The enumerator block is removed even when nothing follows to merge into. Its
                // text is lost unless the next block is a non-empty PARA.
                blocks.removeAt(i)
                continue
            }
            i++
        }
    }

    /** Index-as-text protection: a doc of at least 20 blocks, more than half
     *  of them INDEX, is treated as an index and excluded. */
    private fun isIndexDoc(blocks: List<Block>): Boolean =
        blocks.size >= 20 &&
            blocks.count { it.type == BlockType.INDEX }.toDouble() / blocks.size > 0.5
}
