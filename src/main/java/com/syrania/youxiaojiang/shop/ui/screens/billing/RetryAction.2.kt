package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

/**
 * Each call changes the value, e.g. 2 to 3, so observers see a new key.
 */
internal class RetryAction(private val retryKey: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        retryKey.value += 1
    }
}
