package com.syrania.youxiaojiang.shop

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.store.ConfigStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.util.PushManager
import org.junit.Assert.assertNotNull
import org.junit.Test

class ProcessStartTest : StandInTest() {
    @Test
    fun startFetchesConfigsRetriesLogoutsOpensChatAndRegistersPush() {
        val oldToken = login()
        logout(remoteRetry = {})
        login()
        server.app.configs = server.app.configs + ("yxjAppLoginSlogan" to "油品次日达")
        val app = ApplicationProvider.getApplicationContext<ShopApplication>()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.deleteNotificationChannel(PushManager.CHANNEL_ID)

        app.onCreate()

        await("configs") { ConfigStore.get("yxjAppLoginSlogan", "") == "油品次日达" }
        await("pending logout revoked") {
            server.accounts.userFor("Bearer $oldToken") == null && TokenStore.pendingLogouts().isEmpty()
        }
        await("chat base session") { ChatWs.status.value == ChatWs.Status.Connected && server.chat.openSockets(10001) == 1 }
        assertNotNull(notifications.getNotificationChannel(PushManager.CHANNEL_ID))
    }
}
