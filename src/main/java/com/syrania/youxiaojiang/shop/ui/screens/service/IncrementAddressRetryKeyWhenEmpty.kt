/*
 * Adds one to the shared address retry key on each call, doing exactly what
 * IncrementAddressRetryKey does.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState

/** 同样递增地址重试键，见 IncrementAddressRetryKey。 */
internal class IncrementAddressRetryKeyWhenEmpty(private val addressRetryKey: MutableIntState) : () -> Unit {
    override fun invoke() {
        addressRetryKey.intValue = addressRetryKey.intValue + 1
    }
}
