/*
 * Adds one to the shared address retry key each time it is called, as a no-argument callback.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState

/** 递增地址重试键。 */
internal class IncrementAddressRetryKey(private val addressRetryKey: MutableIntState) : () -> Unit {
    override fun invoke() {
        addressRetryKey.intValue = addressRetryKey.intValue + 1
    }
}
