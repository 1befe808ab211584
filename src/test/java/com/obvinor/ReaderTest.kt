/*
 * Exercises the reader on the generated test EPUB: paging across chapters, the progress label
 * modes, reopening at the saved card, repagination after a layout change, storage of every setting
 * in ReaderPrefs and the figure split view. Each test starts on card 1 of Chapter One, picked in
 * openBook; settings are reached by tapping "Aa" to open the panel and again to close it.
 */
package com.obvinor

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.swipe
import com.obvinor.data.ReaderPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter, so each read builds a new ReaderPrefs on the activity and sees the values stored
     * by then.
     */
    private val prefs get() = ReaderPrefs(rule.activity)

    @Before
    fun openBook() {
        rule.pick(rule.activity, writeTestEpub(tmp.root))
        rule.waitForText("Chapter One")
    }

    /**
     * Scrolls each control into view before clicking so ones outside the visible part of the panel
     * still respond, matches descriptions in the unmerged tree, and waits for idle after every
     * click so repeated presses each count.
     */
    private fun press(description: String, times: Int = 1) = repeat(times) {
        rule.onNodeWithContentDescription(description, useUnmergedTree = true).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun pagesThroughTheCardsIntoChapterTwo() {
        val (first, total) = rule.cardProgress()
        assertEquals(1, first)
        rule.onNodeWithText("Paragraph 1 opens with a plain sentence.").assertIsDisplayed()
        // Total minus one turns from card 1 reach the last card, which holds the zebra sentence
        // from chapter 2; one turn back then lands on card total minus one.
        repeat(total - 1) { rule.turnPage() }
        rule.onNodeWithText("The zebra crossed the road.").assertIsDisplayed()
        rule.turnPage(forward = false)
        assertEquals(total - 1, rule.cardProgress().first)
    }

    @Test
    fun progressAndTimeLeftFollowTheModeAndThePage() {
        rule.turnPage()
        assertEquals(2, rule.cardProgress().first)
        rule.tap("Aa")
        press("Reading speed −", 7)
        press("Progress: Chapter time")
        rule.tap("Aa")
        // In chapter time mode exactly one label ends with "left in chapter", and three page turns
        // must change its text.
        val chapterLeft = rule.texts().single { it.endsWith("left in chapter") }
        repeat(3) { rule.turnPage() }
        assertNotEquals(chapterLeft, rule.texts().single { it.endsWith("left in chapter") })
        rule.tap("Aa")
        press("Progress: Percent")
        rule.tap("Aa")
        // Percent mode shows a label made only of digits followed by %.
        assertTrue(rule.texts().any { Regex("""\d+%""").matches(it) })
    }

    @Test
    fun reopeningReturnsToTheSameCard() {
        repeat(2) { rule.turnPage() }
        assertEquals(3, rule.cardProgress().first)
        // The system back leaves the reader as "‹ Shelf" does.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Recent Books")
        rule.tap("The Test Book")
        rule.waitForText("‹ Shelf")
        // Waits for the reopened reader to reach card 3 instead of asserting at once.
        rule.waitUntil(10_000) { rule.cardProgress().first == 3 }
    }

    @Test
    fun typographyChangeRepaginatesAndKeepsTheSentenceInView() {
        repeat(2) { rule.turnPage() }
        val anchor = "It closes with another sentence about item 6."
        rule.onNodeWithText(anchor).assertIsDisplayed()
        val before = rule.cardProgress().second
        rule.tap("Aa")
        // Robolectric's stand-in text layout measures every font size alike, so less room is what
        // makes the cards hold fewer sentences here; steps that change no card change nothing.
        var steps = 0
        // Presses until the card total changes, at most 13 times: the post-increment lets steps go
        // 0 to 12 through the test. The anchor sentence must still be displayed on the repaginated
        // cards.
        while (rule.cardProgress().second == before && steps++ < 13) press("Vertical padding +")
        rule.tap("Aa")
        assertTrue(rule.cardProgress().second > before)
        rule.onNodeWithText(anchor).assertIsDisplayed()
    }

    @Test
    fun everySettingIsSavedInReaderPrefs() {
        rule.tap("Aa")
        rule.tap("Nord Polar")
        rule.tap("Atkinson")
        press("Line height +")
        press("Weight +")
        press("Alignment: Justify")
        press("Margins +")
        press("Paragraph spacing +")
        press("Paragraph indent: On")
        press("Keep screen on: Off")
        press("Haptics: Off")
        press("Vertical padding +")
        press("Highlight style: Underline")
        press("Highlight intensity +")
        press("Orientation: Landscape")
        press("Brightness +")
        press("Reading speed +")
        // Every control above was pressed once; float settings are compared with a small
        // tolerance.
        with(prefs) {
            assertEquals("nord-polar", themeId)
            assertEquals("atkinson", fontFamily)
            assertEquals(1.47f, lineHeight, 0.001f)
            assertEquals(550f, fontWeight)
            assertEquals("justify", textAlign)
            assertEquals(20f, marginDp)
            assertEquals(10f, paragraphSpacingDp)
            assertTrue(paragraphIndent)
            assertFalse(keepScreenOn)
            assertFalse(hapticsEnabled)
            assertEquals(40f, verticalPaddingDp)
            assertEquals("underline", highlightStyle)
            assertEquals(0.53f, highlightIntensity, 0.001f)
            assertEquals("landscape", orientation)
            assertEquals(0.5f, brightness)
            assertEquals(240f, readingWpm)
        }
        // Orientation and brightness must also reach the activity and its window, not only the
        // stored prefs.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        assertEquals(0.5f, rule.activity.window.attributes.screenBrightness)
    }

    @Test
    fun figureCardOpensTheImageBesideTheText() {
        while (!rule.exists("Open figure")) rule.turnPage()
        assertTrue(rule.exists(FIGURE_CAPTION))
        // Opening shows a node described by the caption; ⟳ shows a 90° label and ⤢ must then leave
        // no node containing 90°.
        rule.tap("Open figure")
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription(FIGURE_CAPTION)).fetchSemanticsNodes().isNotEmpty() }
        rule.tap("⟳")
        rule.waitForText("90°", substring = true)
        rule.tap("⤢")
        rule.waitUntil(5_000) { !rule.exists("90°", substring = true) }
        // Dragging the divider 120 pixels down must store a split fraction above one half.
        rule.onNodeWithContentDescription("Split divider").performTouchInput { swipe(center, center + Offset(0f, 120f)) }
        rule.waitUntil(5_000) { prefs.splitFraction > 0.5f }
        // Closing removes both the rotate button and the divider.
        rule.tap("✕")
        rule.waitUntil(5_000) { !rule.exists("⟳") }
        assertFalse(rule.exists("Split divider"))
    }
}
