package com.syrania.youxiaojiang.shop.data

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.session.retryPendingCustomerLogoutsInBackground
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.testing.StandInTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException

class SessionJobsTest : StandInTest() {
    @Test
    fun revokedTokenClearsThatSessionAndRaisesExpiry() {
        val token = login()
        val session = TokenStore.captureSession()
        val events = mutableListOf<CustomerSessionExpiryEvent>()
        val collector = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            SessionExpiry.event.collect { synchronized(events) { events += it } }
        }
        server.accounts.revoke(token)

        val failure = runCatching { runBlocking { NetworkModule.orderApi.cartList() } }.exceptionOrNull()

        assertEquals(401, (failure as HttpException).code())
        assertFalse(TokenStore.isLoggedIn())
        await("expiry event") { synchronized(events) { events.isNotEmpty() } }
        // The event carries the store's session after clearing: the one the app now holds.
        assertEquals(listOf(TokenStore.captureSession()), events.map { it.clearedSession })
        assertFalse(TokenStore.matches(session))
        collector.cancel()
    }

    @Test
    fun logoutClearsAtOnceAndTheNextRetryRevokes() {
        val token = login()
        server.failNext("api/v2/auth/logout")

        val result = logout(remoteRetry = ::retryPendingCustomerLogoutsInBackground)

        assertTrue(result.currentSessionLoggedOut)
        assertFalse(TokenStore.isLoggedIn())
        assertEquals(listOf(token), TokenStore.pendingLogouts().map { it.token })
        await("first retry refused") { !server.failing("api/v2/auth/logout") }
        assertNotNull(server.accounts.userFor("Bearer $token"))

        retryPendingCustomerLogoutsInBackground()

        await("token revoked") {
            server.accounts.userFor("Bearer $token") == null && TokenStore.pendingLogouts().isEmpty()
        }
    }
}
