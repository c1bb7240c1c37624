/*
 * Fakes a half-opened, separating fold by overriding WindowInfoTracker with a decorator whose
 * layout info is mapped from a StateFlow the test owns, then launches MainActivity and checks the
 * layout around the hinge. With mdpi, hinge rects in pixels line up with dp bounds. A vertical
 * hinge should put the book left and the console right; a horizontal one should split the screen
 * and hide the status bar. Emptying the flow at runtime acts as unfolding, and the override is
 * reset after each test.
 */
package com.talvavex.vectrexmastery

import android.app.Activity
import android.graphics.Rect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ActivityScenario
import androidx.window.core.ExperimentalWindowApi
import androidx.window.layout.DisplayFeature
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Folds of the test's own, reported through WindowInfoTracker; mdpi, so pixels are dp. */
@OptIn(ExperimentalWindowApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostureTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Setting this while the activity runs pushes a new layout to it.
     */
    private val features = MutableStateFlow<List<DisplayFeature>>(emptyList())

    @After fun reset() = WindowInfoTracker.reset()

    private fun launchFolded(hinge: Rect, orientation: FoldingFeature.Orientation): ActivityScenario<MainActivity> {
        // The fake fold is separating and half-opened, the state the app lays out around.
        features.value = listOf(object : FoldingFeature {
            override val bounds = hinge
            override val isSeparating = true
            override val occlusionType = FoldingFeature.OcclusionType.NONE
            override val orientation = orientation
            override val state = FoldingFeature.State.HALF_OPENED
        })
        // The decorator ignores the real tracker and serves only the test's features, wrapped in
        // WindowLayoutInfo.
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: Activity) = features.map { WindowLayoutInfo(it) }
            }
        })
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Config(qualifiers = "w800dp-h600dp-mdpi")
    @Test fun bookPostureShowsTheBookLeftOfTheHingeAndTheConsoleRight() {
        // A 20 dp hinge at the middle of an 800 dp wide screen, spanning x 390 to 410.
        launchFolded(Rect(390, 0, 410, 600), FoldingFeature.Orientation.VERTICAL)
        rule.waitFor("VECTREX")
        rule.waitUntil(10_000) { rule.stats() != null }
        // The cover text ends at or left of the hinge, and the stats start at or right of its far
        // edge.
        assertTrue(rule.bounds("VECTREX").right <= 390)
        val besideTheBook = rule.stats()!!.boundsInRoot.left
        assertTrue(besideTheBook >= 410)
        // play: the full-page console, its stats no longer pushed right of the hinge
        rule.tap(rule.navButton(0))
        rule.waitFor("VECTREX", present = false)
        // In play the console fills the page, so the stats move left of where they sat beside the
        // book.
        assertTrue(rule.stats()!!.boundsInRoot.left < besideTheBook)
    }

    @Config(qualifiers = "w800dp-h900dp-mdpi")
    @Test fun tabletopPostureShowsTheScreenAboveTheHingeAndHidesTheStatusBar() {
        // A 20 dp hinge across the 900 dp height, spanning y 440 to 460.
        val scenario = launchFolded(Rect(0, 440, 800, 460), FoldingFeature.Orientation.HORIZONTAL)
        rule.waitFor("VECTREX")
        rule.waitUntil(10_000) { rule.stats() != null }
        // The stats lie below the hinge, and the cover text starts in the right half, at x 400 or
        // more.
        assertTrue(rule.stats()!!.boundsInRoot.top >= 460)
        assertTrue(rule.bounds("VECTREX").left >= 400)
        // Reads the insets on the activity's thread at each call, so it sees the current state.
        val statusBarShown = {
            var shown = true
            scenario.onActivity { shown = ViewCompat.getRootWindowInsets(it.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars()) }
            shown
        }
        assertFalse(statusBarShown())
        // With no fold the console should leave, and the status bar should come back.
        features.value = emptyList()
        rule.waitUntil(10_000) { rule.stats() == null }
        assertTrue(statusBarShown())
    }
}
