/*
 * Each call adds one to retryKey, so anything reading that state sees a changed value.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

/** 重试：将 retryKey 加一。 */
internal class RetryAction(private val retryKey: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        retryKey.value = retryKey.value + 1
    }
}
