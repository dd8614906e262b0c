package com.syrania.youxiaojiang.shop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.syrania.youxiaojiang.shop.MainActivity
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.testing.StandInTest
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The app as its host starts it: MainActivity with HBRoot, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class AppStartTest : StandInTest() {
    /** Effects resume on the main thread (as on a device), so HBRoot can toast. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun loggedInStartOpensMainUntilTheSessionIsRevoked() {
        val token = login()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { shows("首页") && shows("我的") }
            server.accounts.revoke(token)

            compose.onNodeWithText("购物车").performClick()

            compose.waitUntil(5_000) { !shows("我的") }
            assertFalse(TokenStore.isLoggedIn())
            assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        }
    }
}
