/*
 * Tests how a file is classified for reading, by extension and then by MIME type, and how
 * PlainTextParser turns Markdown and plain text into a single document of typed blocks and
 * sentences, with its title and version.
 */
package com.obvinor.text

import com.obvinor.epub.BlockType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TextFilesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun fileTypeComesFromTheExtensionThenTheMimeType() {
        assertEquals(ReaderFileType.EPUB, readerFileType("Book.EPUB"))
        assertEquals(ReaderFileType.MARKDOWN, readerFileType("notes.md?x=1"))
        assertEquals(ReaderFileType.TEXT, readerFileType("readme.text"))
        assertEquals(ReaderFileType.PDF, readerFileType("paper.pdf"))
        assertEquals(ReaderFileType.EPUB, readerFileType("download", "application/epub+zip"))
        assertEquals(ReaderFileType.TEXT, readerFileType("log", "text/x-log"))
        assertEquals(ReaderFileType.UNSUPPORTED, readerFileType("data.csv", "text/csv"))
        assertEquals(ReaderFileType.UNSUPPORTED, readerFileType("image.png"))
    }

    @Test
    fun markdownBecomesHeadingsQuotesListsAndParagraphs() {
        val md = File(tmp.root, "n.md").apply {
            // Emphasis, link and code marks are stripped and wrapped lines join into one
            // paragraph; the quote marker goes but list markers stay, and the fenced block
            // disappears.
            writeText("# Title\n\n## Part *two*\nSome [linked](http://x) `code`\nwords.\n\n> Quoted\n- item one\n2) item two\n```\nhidden code\n```\nLast line.")
        }
        val book = PlainTextParser.parse(md, "Notes")
        val blocks = book.docs.single().blocks.map { Triple(it.type, it.text, it.level) }
        assertEquals(
            listOf(
                Triple(BlockType.HEAD, "Title", 1),
                Triple(BlockType.HEAD, "Part two", 2),
                Triple(BlockType.PARA, "Some linked code words.", 0),
                Triple(BlockType.QUOTE, "Quoted", 0),
                Triple(BlockType.LIST, "- item one", 0),
                Triple(BlockType.LIST, "2) item two", 0),
                Triple(BlockType.PARA, "Last line.", 0),
            ),
            blocks,
        )
        assertEquals("Notes", book.title)
        assertEquals("md", book.version)
    }

    @Test
    fun plainTextSplitsParagraphsOnBlankLines() {
        // Lines within a paragraph join with a space, and a line of only spaces still separates
        // paragraphs.
        val txt = File(tmp.root, "t.txt").apply { writeText("a\nb\n  \nCats sleep. Dogs run.") }
        val book = PlainTextParser.parse(txt)
        assertEquals(listOf("a b", "Cats sleep. Dogs run."), book.docs.single().blocks.map { it.text })
        assertEquals(listOf("a b", "Cats sleep.", "Dogs run."), book.docs.single().sentences)
        // With no title argument, the file name without its extension is used.
        assertEquals("t", book.title)
        // These Latin-1 bytes are not valid UTF-8, yet the accented letters come back intact.
        val latin1 = File(tmp.root, "l.txt").apply { writeBytes("Caf\u00e9 cr\u00e8me.".toByteArray(Charsets.ISO_8859_1)) }
        assertEquals(listOf("Café crème."), PlainTextParser.parse(latin1).docs.single().sentences)
    }
}
