/*
 * Launches MainActivity as a device does and checks two start paths. In the first, an SMS login
 * leads to a product being added to the cart, and the tab bar's cart badge reads 1. In the second,
 * a session stored before start opens the main screen, and revoking it on the server logs the app
 * out on the next request. A tall screen qualifier keeps every tapped node in view.
 */
package com.syrania.youxiaojiang.shop.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syrania.youxiaojiang.shop.MainActivity
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.stubs.User
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitToast
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app as its host starts it: MainActivity with HBRoot, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h2000dp")
class AppStartTest : StandInTest() {
    /** Effects resume on the main thread (as on a device), so HBRoot can toast. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * True as soon as any node shows exactly this text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun smsLoginThenAProductIntoTheCartRaisesTheBadge() {
        // A customer of its own, so the seed carts stay as the other areas expect them.
        val user = synchronized(server.lock) {
            // The new id is one above the highest, chosen under the server's lock so it cannot
            // clash with another user being added.
            val id = server.accounts.users.maxOf { it.id } + 1
            User(id, "13600000141", "pass1234", "C$id").also { server.accounts.users += it }
        }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(user.phone)
            compose.onNode(isToggleable()).performClick()
            val buttons = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            // The fourth button is the one that makes the server record an SMS code, as the wait
            // below shows.
            buttons[3].performClick()
            compose.waitUntil(5_000) { server.auth.lastSmsCode(user.phone) != null }
            // The second text field takes that code, and the last button submits the login.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.auth.lastSmsCode(user.phone)!!)
            buttons.onLast().performClick()

            // The product list shows only once the login has reached the main screen.
            compose.waitUntil(10_000) { shows("全合成机油 5W-30") }
            // The stored session belongs to the new customer, not to a seeded one.
            assertEquals(user.id, TokenStore.getUid())
            compose.onNodeWithText("全合成机油 5W-30").performClick()
            compose.waitUntil(5_000) { shows("加入购物车") }
            compose.onNodeWithText("加入购物车").performClick()
            compose.awaitToast("已加入购物车")
            // Back leaves the product page and returns to the tabs that carry the badge.
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            // The tab's badge is drawn from CartBadge (its icon's semantics are cleared under a label).
            compose.waitUntil(5_000) { shows("我的") && CartBadge.count.value == 1 }
            // The server holds exactly one cart row for this customer.
            assertEquals(1, server.cart.rows.count { it.userId == user.id })
        }
    }

    @Test
    fun loggedInStartOpensMainUntilTheSessionIsRevoked() {
        // The session is stored before launch, so the app opens on the main screen instead of the
        // login screen.
        val token = login()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { shows("首页") && shows("我的") }
            // The token is revoked on the server only, so the app still believes it is logged in.
            server.accounts.revoke(token)

            // Opening the cart sends a request with the revoked token; the refusal ends the
            // session.
            compose.onNodeWithText("购物车").performClick()

            // The 我的 tab disappears when the app leaves the main screen.
            compose.waitUntil(5_000) { !shows("我的") }
            assertFalse(TokenStore.isLoggedIn())
            assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        }
    }
}
