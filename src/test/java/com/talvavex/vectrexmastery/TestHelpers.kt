/*
 * Compose test helpers for AppTest and PostureTest: waiting for text to appear or go, reading
 * bounds, finding the text-less nav buttons by position, tapping, and reading the stats bar.
 */
package com.talvavex.vectrexmastery

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import kotlin.math.abs

/**
 * Waits up to 10 s; with present false it waits until no node has the text.
 */
fun ComposeTestRule.waitFor(text: String, present: Boolean = true) = waitUntil(10_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
}

fun ComposeTestRule.bounds(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot

/** The chapter nav's buttons right of ›, which show no text: 0 toggles play, 1 mutes. */
fun ComposeTestRule.navButton(n: Int): Rect {
    val next = bounds("›")
    // Keeps clickable nodes on the › row, with centres within 2 px of it and starting at or right
    // of its edge, ordered left to right; n past the last one throws.
    return onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot }
        .filter { abs(it.center.y - next.center.y) < 2f && it.left >= next.right }
        .sortedBy { it.left }[n]
}

fun ComposeTestRule.tap(r: Rect) {
    // Clicks at r's centre in root coordinates, then idles so the UI settles before the next
    // check.
    onRoot().performTouchInput { click(r.center) }
    waitForIdle()
}

/** The stats bar's node, once the console shows. */
fun ComposeTestRule.stats() = onAllNodes(hasText(" vectors · ", substring = true)).fetchSemanticsNodes().firstOrNull()

/**
 * Joins the stats node's text parts; null while no stats node exists.
 */
fun ComposeTestRule.statsText(): String? = stats()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()
