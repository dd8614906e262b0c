/*
 * Wraps a counter state as a no-argument callback that increments it.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

private class IncrementRetryKey(private val retryKey: MutableState<Int>) : () -> Unit {
    override fun invoke() { retryKey.value++ }
}
