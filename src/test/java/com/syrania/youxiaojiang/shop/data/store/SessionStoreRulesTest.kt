/*
 * Checks TokenStore rules against its "yxj_shop_pref" preferences under Robolectric. A stored
 * value of the wrong type wipes the login but keeps the recorded pending logouts. Only the newest
 * login attempt that is still open may save a login.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.session.retryPendingCustomerLogouts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreRulesTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("yxj_shop_pref", Context.MODE_PRIVATE)

    @Before
    fun loggedOut() {
        // Each test starts logged out, with any pending logouts retried first.
        TokenStore.clear()
        // Queues behind the app start's background retry (one lock, served in turn), so that retry
        // cannot revoke the pending logout this test records.
        runBlocking { retryPendingCustomerLogouts { } }
    }

    @Test
    fun corruptStoredValuesAreWipedButPendingLogoutsKept() {
        TokenStore.saveLogin("tok-1", 7L, null, "13800000001", "老王", null)
        val before = TokenStore.captureSession()
        assertTrue(before.loggedIn)
        // Records "tok-1" as a pending logout and clears the session.
        assertTrue(TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession()).pendingRecorded)
        // A second login for the same uid, whose data is then damaged.
        TokenStore.saveLogin("tok-2", 7L, null, null, null, null)
        // A uid written with the wrong type, as an old or damaged file might hold.
        prefs.edit().putString("uid", "7").commit()

        val after = TokenStore.captureSession()
        assertFalse(after.loggedIn)
        // The wipe counts as a session change, so the generation moves past the one captured
        // before.
        assertTrue(after.generation > before.generation)
        assertNull(TokenStore.getToken())
        assertNull(prefs.getString("phone", null))
        // Only the logged-out token stays pending; "tok-2" was wiped, not logged out.
        assertEquals(listOf("tok-1"), TokenStore.pendingLogouts().map { it.token })
    }

    @Test
    fun onlyTheNewestLoginAttemptMaySave() {
        val first = TokenStore.beginLoginAttempt()
        val second = TokenStore.beginLoginAttempt()
        // A newer attempt makes the first stale, so its save returns false and stores nothing.
        assertFalse(TokenStore.saveLoginIfCurrent(first, "stale", 1L, null, null, null, null))
        assertFalse(TokenStore.isLoggedIn())

        // Cancelling makes every open attempt stale, including the newest.
        TokenStore.cancelLoginAttempts()
        assertFalse(TokenStore.saveLoginIfCurrent(second, "cancelled", 1L, null, null, null, null))

        // An attempt begun after the cancel is current again and may save.
        val third = TokenStore.beginLoginAttempt()
        assertTrue(TokenStore.saveLoginIfCurrent(third, "fresh", 1L, null, null, null, null))
        assertEquals("fresh", TokenStore.getToken())
        // A logout while the attempt is still open makes it stale.
        TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession())
        assertFalse(TokenStore.isLoginAttemptCurrent(third))
    }
}
