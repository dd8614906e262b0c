package com.syrania.youxiaojiang.shop.data.store

import com.syrania.youxiaojiang.shop.testing.StandInTest
import org.junit.Test

class BadgesTest : StandInTest() {
    @Test
    fun cartAndUnreadBadgesRefreshFromTheServer() {
        login()
        CartBadge.refresh()
        UnreadBadge.refresh()
        await("first customer's badges") { CartBadge.count.value == 3 && UnreadBadge.count.value == 2 }

        login("13900000002", "pass5678")
        UnreadBadge.inc(5)
        CartBadge.refresh()
        UnreadBadge.refresh()
        await("second customer's badges") { CartBadge.count.value == 6 && UnreadBadge.count.value == 0 }
    }
}
