/*
 * Runs one phone authentication submission and applies its result only while the given login
 * attempt is still current. The attempt number is checked against both TokenStore and the screen's
 * activeLoginAttempt, before and after the suspending client call. A committed login clears the
 * cart and unread badges, records the login and hands off through onLoggedIn. A required re-login
 * after a password reset instead switches the form to password login, wipes the entered secrets
 * and posts a notice.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.SessionExpiry
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.data.store.UnreadBadge
import com.syrania.youxiaojiang.shop.util.Tracker

internal suspend fun submitCustomerPhoneLogin(
    loginAttempt: Long,
    client: CustomerPhoneAuthClient,
    submission: CustomerPhoneAuthSubmission,
    previousSession: CustomerAccountSession,
    onLoggedIn: () -> Unit,
    activeLoginAttempt: MutableState<Long>,
    mode: MutableState<CustomerPhoneAuthMode>,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    ctx: Context,
    notice: MutableState<String>,
) {
    if (
        !TokenStore.isLoginAttemptCurrent(loginAttempt) ||
        activeLoginAttempt.value != loginAttempt
    ) {
        return
    }
    val outcome = client.execute(submission)
    // Checked again after the call because the screen may have been disposed, or a newer attempt
    // begun, while waiting; the outcome is then dropped without being committed.
    if (
        !TokenStore.isLoginAttemptCurrent(loginAttempt) ||
        activeLoginAttempt.value != loginAttempt
    ) {
        return
    }
    when (commitCustomerPhoneAuthOutcome(loginAttempt, previousSession, outcome)) {
        CustomerPhoneAuthCompletion.LOGGED_IN -> {
            CartBadge.clear()
            UnreadBadge.clear()
            Tracker.login()
            onLoggedIn()
        }
        CustomerPhoneAuthCompletion.PASSWORD_RESET_LOGIN_REQUIRED -> {
            SessionExpiry.synchronize(TokenStore.captureSession())
            mode.value = CustomerPhoneAuthMode.PASSWORD_LOGIN
            code.value = ""
            password.value = ""
            confirmPassword.value = ""
            passwordVisible.value = false
            showNotice(ctx, notice, "密码已更新，请使用新密码重新登录")
        }
        else -> Unit
    }
}

/**
 * Sets the on-screen notice and shows the same text as a short toast.
 */
private fun showNotice(ctx: Context, notice: MutableState<String>, message: String) {
    notice.value = message
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
}
