/*
 * Adds one to the shared retry counter state per call, so anything reading it sees a new value.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

private class RetryActionFirst(
    private val retryKey: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        retryKey.value += 1
    }
}
