/*
 * Factory that gives a fresh state holder for the preferred address id, starting at null, on each
 * call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 首选收货地址 id 的初始状态（初始为空）。 */
internal object PreferredAddressIdState : () -> MutableState<Long?> {
    override fun invoke(): MutableState<Long?> = mutableStateOf<Long?>(null)
}
