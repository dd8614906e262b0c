package com.syrania.youxiaojiang.shop.testing

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.syrania.youxiaojiang.shop.MainActivity
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as its host does (MainActivity with HBRoot, against the stand-in) and goes to a
 * screen the way a user does: each of [taps] is tapped in turn once it shows (a bottom tab, an entry
 * of the mine tab, a list item). A logged-in start opens the main screen, a logged-out one the
 * login screen. For a rule made by `createEmptyComposeRule`.
 */
fun ComposeTestRule.startApp(vararg taps: String): ActivityScenario<MainActivity> {
    val app = ActivityScenario.launch(MainActivity::class.java)
    taps.forEach { tap(it) }
    waitForIdle()
    return app
}

/** Taps the first node that shows [text] once it shows enabled, wherever it lies on the screen. */
fun ComposeTestRule.tap(text: String) {
    val node = hasText(text) and isEnabled()
    waitUntil(5_000) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(node).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Presses Back in [app], as the system back gesture does. */
fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Waits until a node shows [text] (or, with [substring], a text that contains it). */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node shows [text] (or, with [substring], a text that contains it). */
fun ComposeTestRule.awaitGone(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Waits until the latest toast reads [text]. */
fun ComposeTestRule.awaitToast(text: String) = waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }
