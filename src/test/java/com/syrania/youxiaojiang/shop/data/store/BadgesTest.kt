package com.syrania.youxiaojiang.shop.data.store

import com.syrania.youxiaojiang.shop.testing.StandInTest
import org.junit.Test

class BadgesTest : StandInTest() {
    /** The server's cart quantity and unread count of [userId], as other tests in this JVM left them. */
    private fun onServer(userId: Long) = synchronized(server.lock) {
        server.cart.rows.filter { it.userId == userId }.sumOf { it.quantity } to
            server.messages.notices.count { it.userId == userId && !it.isRead }
    }

    @Test
    fun cartAndUnreadBadgesRefreshFromTheServer() {
        login()
        CartBadge.refresh()
        UnreadBadge.refresh()
        await("first customer's badges") { CartBadge.count.value to UnreadBadge.count.value == onServer(10001) }

        login("13900000002", "pass5678")
        // The badge is raised locally before the refresh. The later match with the server count
        // then shows that the refresh replaces the local count rather than adding to it.
        UnreadBadge.inc(5)
        CartBadge.refresh()
        UnreadBadge.refresh()
        await("second customer's badges") { CartBadge.count.value to UnreadBadge.count.value == onServer(10002) }
    }
}
