/*
 * Drives MainActivity under Robolectric on a 411 × 891 dp phone, with a tablet size for some
 * tests, and checks the cover, the contents, chapters, the chapter nav, playing, status bar icons,
 * input and muting. Audio goes through RecordingAudioTrack, whose shared list of written buffers
 * is cleared before each test and shows whether the engine still writes. Every test first waits
 * for the cover's "VECTREX" text. The text-less nav buttons are found by their position beside ›.
 */
package com.talvavex.vectrexmastery

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * 800 dp wide, so above the 600 dp width where the contents switch to two columns.
 */
private const val TABLET = "w800dp-h1280dp"

/**
 * Native graphics let pixels() draw the decor view into a real bitmap, and the shadow records
 * every sample buffer the engine writes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [RecordingAudioTrack::class])
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The sample list is static and shared, so it must be emptied or an earlier test's buffers
     * would count here.
     */
    @Before fun bookLoaded() {
        RecordingAudioTrack.written.clear()
        rule.waitFor("VECTREX")
    }

    /**
     * Sections come in the order cover, contents, ch04, ch05, so one press reaches the contents
     * and three reach chapter 05; idling after each press lets the scroll settle first.
     */
    private fun next(times: Int) = repeat(times) { rule.onNodeWithText("›").performClick(); rule.waitForIdle() }

    /**
     * Requires both the title and a click action, so only the contents entry matches, not other
     * text with the same title.
     */
    private fun entry(title: String) = rule.onNode(hasText(title) and hasClickAction())

    private fun waitForStats(expected: String) = rule.waitUntil(10_000) { rule.statsText() == expected }

    /** Asserts that no samples reach the track for a while; returns how many had. */
    private fun assertNoMoreSamples(): Int {
        // One sleep, then a count that must stay put for 300 ms, about 15 frames at 20 ms a frame.
        Thread.sleep(100) // a frame already under way may still write
        val count = RecordingAudioTrack.written.size
        Thread.sleep(300)
        assertEquals(count, RecordingAudioTrack.written.size)
        return count
    }

    /**
     * True while the status bar draws dark icons.
     */
    private fun lightStatusBar() = rule.activity.window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }

    /**
     * Draws the whole decor view on the UI thread, then copies the w × h pixels inside r with a
     * row stride of w; a 48 × 48 rect gives 2304 ints.
     */
    private fun pixels(r: Rect): IntArray {
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        val w = r.width.toInt(); val h = r.height.toInt()
        return IntArray(w * h).also { bmp.getPixels(it, 0, w, r.left.toInt(), r.top.toInt(), w, h) }
    }

    @Test fun startShowsTheCoverWithTheChapterNav() {
        rule.onNodeWithText("MASTERY").assertIsDisplayed()
        rule.onNodeWithText("Talvavex Press").assertIsDisplayed()
        rule.onNodeWithText("Alex Marlow").assertIsDisplayed()
        rule.onNodeWithText("Cover").assertIsDisplayed()
        // The chapter nav sits below the author line.
        assertTrue(rule.bounds("Cover").top > rule.bounds("Alex Marlow").bottom)
    }

    @Test fun contentsEntryScrollsToItsChapter() {
        next(1)
        rule.onNodeWithText("PART 1 · FOUNDATIONS").assertIsDisplayed()
        // one column below 600dp
        assertTrue(entry("Drawing with the beam").fetchSemanticsNode().boundsInRoot.top >=
            entry("The toolchain").fetchSemanticsNode().boundsInRoot.bottom)
        // The click should scroll the book to chapter 05, whose header then shows.
        entry("Drawing with the beam").performClick()
        rule.waitFor("Chapter 05  ·  Stage 03")
        rule.onNodeWithText("05").assertIsDisplayed()
    }

    @Config(qualifiers = TABLET)
    @Test fun contentsHasTwoColumnsFrom600dp() {
        next(1)
        // Equal tops mean the two entries sit side by side.
        assertEquals(entry("The toolchain").fetchSemanticsNode().boundsInRoot.top,
            entry("Drawing with the beam").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test fun chapterShowsItsHeaderAndEachKindOfBlock() {
        next(3)
        rule.onNodeWithText("Chapter 05  ·  Stage 03").assertIsDisplayed()
        // The book is a lazy list that composes only items near the view, so each block is
        // scrolled to before it is checked.
        val book = rule.onNode(hasScrollToIndexAction())
        for (text in listOf(
            "Lines, not pixels",
            "The console has no pixels: a beam is steered across the tube, and the picture is whatever it traces within one frame of 30,000 cycles.",
            "1.", "Set the intensity.", "A frame that draws too much flickers.",
            "Every vector you draw is paid for in cycles.",
            "    LDA  #\$7F\n    JSR  Intensity_a",
            "Moveto_d", "move the beam",
            "The beam tracing a triangle",
        )) {
            book.performScrollToNode(hasText(text))
            rule.onNodeWithText(text).assertIsDisplayed()
        }
    }

    @Test fun lockedChapterLinksToTheDigitalEdition() {
        next(2)
        rule.onNodeWithText("IN THE DIGITAL EDITION").assertIsDisplayed()
        rule.onNodeWithText("Get the Digital Edition").performClick()
        // Robolectric records the started intent instead of opening it.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://bookshop.example/digital-edition/", intent.dataString)
    }

    @Test fun chapterNavStepsAndPicksStages() {
        // Back is disabled on the first section.
        rule.onNodeWithText("‹").assertIsNotEnabled()
        next(1)
        rule.waitFor("Contents")
        rule.onNodeWithText("‹").performClick()
        rule.waitFor("Cover")
        rule.onNodeWithText("Cover").performClick()
        rule.onNodeWithText("The 6809 at a glance").assertIsDisplayed()
        rule.onNodeWithText("Drawing with the beam").performClick()
        rule.waitFor("Chapter 05  ·  Stage 03")
        rule.onNodeWithText("05").assertIsDisplayed()
        // The list opened from the label closes once a stage is picked.
        rule.waitFor("The 6809 at a glance", present = false)
        // the label follows the book as it scrolls
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        // Item 0 is the cover, 1 the contents and 2 ch04's header, so the label turns to "04".
        rule.waitFor("04")
    }

    @Test fun playSwapsInTheConsoleOnAPhoneAndSurvivesARotation() {
        // Button 0 toggles play; on a phone the console replaces the page, so the cover's
        // "VECTREX" text goes away.
        rule.tap(rule.navButton(0))
        rule.waitFor("VECTREX", present = false)
        rule.waitUntil(10_000) { rule.statsText() != null }
        // Recreating the activity checks that play mode and a running engine come back.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { rule.statsText() != null }
        rule.waitFor("VECTREX", present = false)
        rule.tap(rule.navButton(0))
        rule.waitFor("VECTREX")
    }

    @Test fun statusBarIconsAreDarkOverThePageAndLightOverTheConsole() {
        assertTrue(lightStatusBar())
        rule.tap(rule.navButton(0))
        rule.waitFor("VECTREX", present = false)
        assertFalse(lightStatusBar())
        rule.tap(rule.navButton(0))
        rule.waitFor("VECTREX")
        assertTrue(lightStatusBar())
    }

    @Config(qualifiers = TABLET)
    @Test fun playShowsTheConsolePanelOverTheReaderOnATablet() {
        rule.tap(rule.navButton(0))
        rule.waitUntil(10_000) { rule.statsText() != null }
        // On a tablet the console is a panel, so the reader's cover text is still there.
        rule.onNodeWithText("VECTREX").assertExists()
    }

    @Test fun engineRunsTheStageInViewAndRestartsOnAnother() {
        rule.tap(rule.navButton(0))
        // The cover runs its own ROM; 20.0 ms matches 50 frames a second, and next(3) must restart
        // the core on chapter 05's ROM.
        waitForStats("Vector Siege · 3 vectors · 30,000 cycles · 20.0 ms · RAM 1024 B")
        next(3)
        waitForStats("Stage 03 · 6 vectors · 30,000 cycles · 20.0 ms · RAM 1024 B")
        // leaving the app ends the run
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertNoMoreSamples()
    }

    /** The mean x of the segments' starts, where the core draws its polygon's centre. */
    private fun drawnCentreX(): Double {
        // Reads the core's vector list directly, not through the engine's published frames.
        val vec = IntArray(Vecx.MAX_VEC * 5)
        val n = Vecx.vectors(vec)
        return (0 until n).map { vec[it * 5].toDouble() }.average()
    }

    @Test fun stickAndButtonsReachTheCore() {
        rule.tap(rule.navButton(0))
        rule.waitUntil(10_000) { rule.statsText() != null }
        val dp = rule.density.density
        val label = rule.bounds("STICK")
        // Presses 66 dp above the STICK label, then drags right five times by 12 dp, 60 dp in all.
        rule.onRoot().performTouchInput { down(Offset(label.center.x, label.top - 66 * dp)); repeat(5) { moveBy(Offset(12 * dp, 0f)) } }
        // 16500 is the middle of the 33000-wide x range, so a right push should move the drawn
        // centre more than 1000 past it.
        assertTrue(drawnCentreX() > 16500 + 1000)
        rule.onRoot().performTouchInput { up() }
        // Releasing recentres the stick, so the centre comes back to within 2 of 16500.
        assertEquals(16500.0, drawnCentreX(), 2.0)

        rule.onNodeWithText("4").performTouchInput { down(center) }
        // Holding button 4 should make sound, seen as a nonzero sample in the newest buffer;
        // releasing it should bring all-zero buffers back.
        rule.waitUntil(5_000) { RecordingAudioTrack.written.last().any { it != 0.toShort() } }
        rule.onNodeWithText("4").performTouchInput { up() }
        rule.waitUntil(5_000) { RecordingAudioTrack.written.last().all { it == 0.toShort() } }
    }

    @Test fun muteKeepsSamplesFromTheTrackAndShowsOnTheSpeaker() {
        rule.tap(rule.navButton(0))
        rule.waitUntil(10_000) { RecordingAudioTrack.written.isNotEmpty() }
        val speaker = rule.navButton(1)
        // Snapshot of the speaker while sounding: muting must change its pixels, and unmuting must
        // restore them exactly and resume writes.
        val sounding = pixels(speaker)
        rule.tap(speaker)
        val count = assertNoMoreSamples()
        assertFalse(sounding.contentEquals(pixels(speaker)))
        rule.tap(speaker)
        rule.waitUntil(5_000) { RecordingAudioTrack.written.size > count }
        assertArrayEquals(sounding, pixels(speaker))
    }
}
