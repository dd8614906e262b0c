/*
 * Gives a dedicated customer 25 unread notices and drives the message center through paging with
 * one failed page, reading a notice, the order tab and mark-all-read. Unread state is checked in
 * two places: the server's notices and UnreadBadge. UnreadBadge is refreshed once after login and
 * is then expected to follow each read.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.syrania.youxiaojiang.shop.data.store.UnreadBadge
import com.syrania.youxiaojiang.shop.stubs.Notice
import com.syrania.youxiaojiang.shop.stubs.User
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class MessageCenterTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * The message list is the scrollable node holding notice titles.
     */
    private val list = hasScrollToIndexAction() and hasAnyDescendant(hasText("通知", substring = true))

    /** A customer of its own with 25 notices, newest last; every fifth is about an order. */
    private fun customerWith25Notices() {
        val uid = 10030L
        // Adds the account only when it is missing and clears its old notices, so a second call
        // starts from the same 25.
        if (server.accounts.byPhone("13700000030") == null) {
            server.accounts.users += User(uid, "13700000030", "pass0030", "C10030")
        }
        server.messages.notices.removeAll { it.userId == uid }
        for (i in 1..25) {
            // Notices 5, 10, 15, 20 and 25 are order notices that refer to orders 8005 to 8025.
            val order = i % 5 == 0
            server.messages.notices += Notice(
                7100L + i, uid, if (order) "order" else "system", "通知$i", "内容$i",
                createTime = "2025-06-01 08:%02d:00".format(i),
                refType = if (order) "order" else null, refId = if (order) 8000L + i else null,
            )
        }
        login("13700000030", "pass0030")
        UnreadBadge.refresh()
        // All 25 start unread.
        await("badge") { UnreadBadge.count.value == 25 }
    }

    /** Lets the list settle (a scroll just ran), then taps. */
    private fun tap(text: String) {
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText(text).performClick()
    }

    private fun unread() = server.messages.notices.count { it.userId == 10030L && !it.isRead }

    @Test
    fun pagesTabsReadMarksAndBadge() {
        customerWith25Notices()
        val app = compose.startApp("我的", "消息中心")
        compose.awaitText("通知25")

        // The second page fails once, then loads on retry.
        server.failNext("api/v2/yxj/p1/messages")
        // Scrolling to index 19 makes the list ask for the next page, which fails once and shows
        // the retry row.
        compose.onNode(list).performScrollToIndex(19)
        compose.awaitText("点击重试")
        compose.onNode(list).performScrollToIndex(20)
        tap("点击重试")
        // 通知5 belongs to the second page, so its appearance shows that the retry loaded it.
        compose.awaitText("通知5")
        compose.onNode(list).performScrollToIndex(25)
        compose.awaitText("— 没有更多了 —")

        // A message that refers to nothing: marked read, the badge follows, the screen stays.
        tap("通知1")
        compose.waitUntil(5_000) { unread() == 24 && UnreadBadge.count.value == 24 }

        // The order tab; an order message opens its order.
        tap("📦 订单")
        // Waits until only order notices remain, with no system label in view.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("订单")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("系统")).fetchSemanticsNodes().isEmpty()
        }
        compose.onNode(list).performScrollToIndex(0)
        // Notice 25 is an order notice, so it opens its order's detail.
        tap("通知25")
        compose.awaitText("订单详情")

        app.back()
        compose.awaitText("全部已读")
        compose.onNodeWithText("全部已读").performClick()
        // Mark-all-read brings both counts to 0.
        compose.waitUntil(5_000) { unread() == 0 && UnreadBadge.count.value == 0 }
    }
}
