/*
 * Each invocation adds one to the shared retryKey state, so its value always changes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

internal class InvoiceRetryClick(
    private val retryKey: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        retryKey.value = retryKey.value + 1
    }
}
