/*
 * Reads a file as text, splits it into blocks and wraps them as a one-document book. `readText`
 * decodes the bytes. `markdownBlocks` or `textBlocks` is chosen by extension. `stripInline` cleans
 * each Markdown line. `parse` then detects the script and segments sentences. All blocks go into
 * one `SpineDoc` inside an `EpubBook` whose counts for page markers and figures are zero.
 */
package com.obvinor.text

import com.obvinor.epub.Block
import com.obvinor.epub.BlockType
import com.obvinor.epub.EpubBook
import com.obvinor.epub.EpubParser
import com.obvinor.epub.Profiles
import com.obvinor.epub.Script
import com.obvinor.epub.Segmenter
import com.obvinor.epub.SpineDoc
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer

/** Parses plain text and Markdown files into a single-chapter book. */
object PlainTextParser {
    @Throws(FileNotFoundException::class)
    fun parse(file: File, title: String = file.nameWithoutExtension): EpubBook {
        val text = readText(file)
        val extension = file.extension
        // The extension is compared ignoring case, so "README.MD" takes the Markdown path, while
        // any other extension, or none, takes the blank-line path.
        val blocks = when {
            extension.equals("md", true) || extension.equals("markdown", true) ->
                markdownBlocks(text)
            else -> textBlocks(text)
        }
        // Only the first 8000 characters decide the script used for every block's segmentation.
        val script = Script.detect(text.take(8000))
        // Headings stay in `blocks` but yield no sentences; the sentences keep block order.
        val analyzable = blocks.filter {
            it.type == BlockType.PARA || it.type == BlockType.QUOTE || it.type == BlockType.LIST
        }
        val sentences = analyzable.flatMap { Segmenter.segment(it.text, script) }
        val doc = SpineDoc(
            href = file.name,
            spineIndex = 0,
            blocks = blocks,
            sentences = sentences,
        )
        // A blank title falls back to the file name without extension; the version is the
        // lowercased extension, or "txt" when there is none.
        return EpubBook(
            title = title.ifBlank { file.nameWithoutExtension },
            contentHash = EpubParser.contentHash(file),
            sourcePath = file.absolutePath,
            version = file.extension.lowercase().ifBlank { "txt" },
            profile = Profiles.DEFAULT,
            script = script,
            spineCount = 1,
            docs = listOf(doc),
            excluded = emptyList(),
            pageMarkers = 0,
            figures = 0,
            figuresWithCaption = 0,
        )
    }

    /**
     * If the UTF-8 read throws, bytes that are not UTF-8 included, the file is read again as
     * ISO-8859-1; only a failure of that second read is thrown.
     */
    private fun readText(file: File): String =
        runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(file.readBytes())).toString() }
            .recoverCatching { file.readText(Charsets.ISO_8859_1) }
            .getOrThrow()

    /**
     * CRLF is normalised first so the blank-line split matches; lines holding only whitespace
     * count as blank, and the lines of each paragraph are joined with spaces, so "a\nb\n\n\nc"
     * gives "a b" and "c".
     */
    private fun textBlocks(raw: String): List<Block> =
        raw.replace("\r\n", "\n")
            .split(Regex("\\n\\s*\\n+"))
            .map { it.lines().joinToString(" ").trim() }
            .filter { it.isNotBlank() }
            .map { Block(BlockType.PARA, it) }

    /**
     * Ordinary lines collect in `paragraph` until a blank line, a fence, a heading, a quote or a
     * list item flushes them as one PARA block.
     */
    private fun markdownBlocks(raw: String): List<Block> {
        val out = mutableListOf<Block>()
        val paragraph = mutableListOf<String>()
        var inFence = false
        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                out += Block(BlockType.PARA, paragraph.joinToString(" ").trim())
                paragraph.clear()
            }
        }
        raw.replace("\r\n", "\n").lineSequence().forEach { original ->
            val line = original.trim()
            // A fence line toggles `inFence`, and lines inside a fence are dropped, so an unclosed
            // fence drops the rest of the file.
            if (line.startsWith("```") || line.startsWith("~~~")) {
                flushParagraph(); inFence = !inFence; return@forEach
            }
            if (inFence) return@forEach
            if (line.isBlank()) { flushParagraph(); return@forEach }
            // The level is the count of '#', so "### Intro" becomes a HEAD of level 3; "#Intro"
            // with no space stays paragraph text.
            val heading = Regex("^(#{1,6})\\s+(.+)$").matchEntire(line)
            if (heading != null) {
                flushParagraph()
                out += Block(BlockType.HEAD, stripInline(heading.groupValues[2]), heading.groupValues[1].length)
                return@forEach
            }
            // Each quoted line becomes its own QUOTE block; consecutive quote lines are not
            // merged.
            val quote = Regex("^>\\s*(.+)$").matchEntire(line)
            if (quote != null) {
                flushParagraph()
                out += Block(BlockType.QUOTE, stripInline(quote.groupValues[1]))
                return@forEach
            }
            // The marker is put back in front of the item text, so "1. Buy milk" stays "1. Buy
            // milk".
            val listItem = Regex("^([-*+]|\\d+[.)])\\s+(.+)$").matchEntire(line)
            if (listItem != null) {
                flushParagraph()
                out += Block(
                    BlockType.LIST,
                    stripInline("${listItem.groupValues[1]} ${listItem.groupValues[2]}"),
                )
                return@forEach
            }
            paragraph += stripInline(line)
        }
        // Flushes a last paragraph that has no blank line after it.
        flushParagraph()
        return out
    }

    /**
     * Images are replaced before links, so the link pattern cannot leave a stray '!';
     * "![cat](c.png) see [docs](u) **now**" becomes "cat see docs now".
     */
    private fun stripInline(s: String): String = s
        .replace(Regex("!\\[([^]]*)]\\([^)]+\\)"), "$1")
        .replace(Regex("\\[([^]]+)]\\([^)]+\\)"), "$1")
        .replace(Regex("[`*_~]+"), "")
        .trim()
}
