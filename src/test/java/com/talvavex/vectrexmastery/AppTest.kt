package com.talvavex.vectrexmastery

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startShowsTheCoverWithTheChapterNav() {
        waitFor("VECTREX")
        rule.onNodeWithText("MASTERY").assertIsDisplayed()
        rule.onNodeWithText("Talvavex Press").assertIsDisplayed()
        rule.onNodeWithText("Alex Marlow").assertIsDisplayed()
        rule.onNodeWithText("Cover").assertIsDisplayed()
        rule.onNodeWithText("›").assertIsDisplayed()
    }
}
