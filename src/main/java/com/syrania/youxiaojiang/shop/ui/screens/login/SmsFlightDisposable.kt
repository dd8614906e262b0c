/*
 * Cleanup run when the hosting effect leaves composition. It bumps the SMS flight counter, resets
 * the active login attempt to zero and cancels login attempts in TokenStore, the two values that
 * submitCustomerPhoneLogin checks before and after its call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.store.TokenStore

internal class SmsFlightDisposable(
    private val smsFlight: MutableState<Long>,
    private val activeLoginAttempt: MutableState<Long>,
) : DisposableEffectResult {
    override fun dispose() {
        smsFlight.value += 1L
        activeLoginAttempt.value = 0L
        TokenStore.cancelLoginAttempts()
    }
}
