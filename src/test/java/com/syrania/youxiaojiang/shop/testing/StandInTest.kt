package com.syrania.youxiaojiang.shop.testing

import com.syrania.youxiaojiang.shop.data.api.CustomerPhonePasswordLoginRequest
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.session.completeCustomerLogout
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One stand-in server per Robolectric sandbox, on the port of shop.apiBase (set by the build). */
object StandIn {
    val server: StandInServer by lazy {
        val base = System.getProperty("shop.apiBase")
        StandInServer().start(base?.toHttpUrl()?.port ?: 0)
            .also { if (base == null) System.setProperty("shop.apiBase", it.url()) }
    }
}

/**
 * Robolectric tests of the app's jobs against the in-process stand-in. The server starts before
 * the first ShopApplication of the sandbox (Robolectric runs @BeforeClass before creating it).
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    val server: StandInServer get() = StandIn.server

    @After
    fun endChatSession() = ChatWs.endSessionBase()

    /** Logs in by password through the app's phone-auth API and stores the session; the token. */
    fun login(phone: String = "13800000001", password: String = "pass1234"): String {
        val data = runBlocking {
            NetworkModule.customerPhoneAuthApi.passwordLogin(CustomerPhonePasswordLoginRequest(phone, password))
        }
        val token = data["token"] as String
        TokenStore.saveLogin(token, (data["userId"] as Number).toLong(), data["workNo"] as String, phone, null, null)
        return token
    }

    /** Logs out the way the app's root does; [remoteRetry] is the scheduled revocation. */
    fun logout(remoteRetry: () -> Unit) = completeCustomerLogout(
        { TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession()) },
        { ChatWs.endSessionBase() },
        remoteRetry,
    )

    /** Polls [done] until it holds, for at most [timeoutMs]. */
    fun await(what: String, timeoutMs: Long = 5_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            StandIn.server
        }
    }
}
