/*
 * Shared Compose test helpers for the Robolectric UI tests: text lookups, taps that scroll first,
 * answering the file picker, pager swipes and a builder for a small two-chapter EPUB. Lookups
 * search the unmerged semantics tree, so text inside merged containers is still found. tap and
 * pick wait for idle after each action, so the caller's next check sees a settled screen. texts
 * feeds both cardProgress and turnPage, which detects a finished swipe by comparing the screen's
 * texts before and after.
 */
package com.obvinor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** Waits (up to 15 s) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { exists(text, substring) }

/**
 * With substring false the node's whole text must match; a child of a merged clickable still
 * counts because the unmerged tree is searched.
 */
fun SemanticsNodeInteractionsProvider.exists(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

/** Taps the node showing [text], scrolled into view first where it sits in a scrolling list. */
fun ComposeTestRule.tap(text: String) {
    // onNodeWithText fails at the first action if no node or more than one node shows the text.
    val node = onNodeWithText(text, useUnmergedTree = true)
    // performScrollTo throws when the node has no scrolling parent; runCatching drops that so
    // nodes outside lists still get tapped.
    runCatching { node.performScrollTo() }
    // Idling before the click lets the scroll settle, and idling after it lets the click's effects
    // compose before the caller checks.
    waitForIdle()
    node.performClick()
    waitForIdle()
}

/** Taps "Open book" and answers the system picker with [file]. */
fun ComposeTestRule.pick(activity: Activity, file: File) {
    tap("Open book")
    waitForIdle()
    val shadow = shadowOf(activity)
    // Robolectric records the picker intent instead of showing it; the next started-for-result
    // request is the one Open book made.
    val request = shadow.nextStartedActivityForResult
    // The file URI goes back as OK result data, reaching the activity's result callback as a real
    // picker's answer would.
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}

/**
 * Caption under the figure in chapter one, public so tests can look for it.
 */
const val FIGURE_CAPTION = "A red square beside the text"

/**
 * A two-chapter EPUB 3: chapter one holds a heading, twelve numbered paragraphs and a figure;
 * chapter two a heading and a paragraph with the word "zebra".
 */
fun writeTestEpub(dir: File, title: String = "The Test Book"): File {
    // A fixed name in dir, so a second call with the same dir overwrites the earlier book.
    val file = File(dir, "test-book.epub")
    // An 8 by 6 solid red PNG encoded in memory for the figure.
    val png = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 6) image.setRGB(x, y, 0xff0000)
        ImageIO.write(image, "png", out)
    }.toByteArray()
    // Each paragraph has two sentences naming its number; paragraph 1 supplies the sentence the
    // sync tests tap.
    val paragraphs = (1..12).joinToString("") { n ->
        "<p>Paragraph $n opens with a plain sentence. It closes with another sentence about item $n.</p>"
    }
    fun page(body: String) = """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml"><body>$body</body></html>"""
    ZipOutputStream(file.outputStream()).use { zip ->
        fun put(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        // mimetype is written first, as EPUB readers expect it to be the archive's first entry.
        put("mimetype", "application/epub+zip".toByteArray())
        // container.xml points readers at the package file OEBPS/content.opf.
        put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray())
        // The package sets the title and reads c1 then c2 in spine order; the image is a manifest
        // item but is not in the spine.
        put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title></metadata><manifest><item id="c1" href="text/ch1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="text/ch2.xhtml" media-type="application/xhtml+xml"/><item id="img" href="images/square.png" media-type="image/png"/></manifest><spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""".toByteArray())
        // The image src is relative to the chapter, so ../images resolves to
        // OEBPS/images/square.png.
        put("OEBPS/text/ch1.xhtml", page("<h1>Chapter One</h1>$paragraphs<figure><img src=\"../images/square.png\"/><figcaption>$FIGURE_CAPTION</figcaption></figure>").toByteArray())
        put("OEBPS/text/ch2.xhtml", page("<h1>Chapter Two</h1><p>The zebra crossed the road. Nothing else happened.</p>").toByteArray())
        put("OEBPS/images/square.png", png)
    }
    return file
}

/** Every text on screen, in tree order. */
fun SemanticsNodeInteractionsProvider.texts(): List<String> =
    onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { it.text } }

/** The reader's "card / cards" progress as a pair. */
fun SemanticsNodeInteractionsProvider.cardProgress(): Pair<Int, Int> =
    texts().firstNotNullOf { Regex("""^(\d+) / (\d+)$""").matchEntire(it) }
        .groupValues.let { it[1].toInt() to it[2].toInt() }

/** Swipes the reader's pager one card forward (or back) and waits for the screen to follow. */
fun ComposeTestRule.turnPage(forward: Boolean = true) {
    val before = texts()
    // The pager is the node with a scroll-to-index action; onNode fails if there is none or more
    // than one.
    onNode(androidx.compose.ui.test.hasScrollToIndexAction())
        .performTouchInput { if (forward) swipeLeft() else swipeRight() }
    // Any change in the on-screen texts counts as the page having moved.
    waitUntil(5_000) { texts() != before }
}
