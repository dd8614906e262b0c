/*
 * Result of execute: either a checked session identity or a reset marker that requires a fresh
 * login.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

sealed class CustomerPhoneAuthOutcome {
    data class LoggedIn(
        val identity: CustomerPhoneSessionIdentity
    ) : CustomerPhoneAuthOutcome()

    object PasswordReset : CustomerPhoneAuthOutcome()
}
