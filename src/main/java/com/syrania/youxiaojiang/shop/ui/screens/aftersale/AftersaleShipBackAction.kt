/*
 * Reads the carrier and tracking states when tapped, not when built, so the callback gets the
 * latest typed values.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableState

/**
 * 售后详情 · 寄回确认：以去除首尾空白的物流公司与单号回调。
 */
internal class AftersaleShipBackAction(
    private val onShipBack: (String, String) -> Unit,
    private val carrier: MutableState<String>,
    private val tracking: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onShipBack(carrier.value.trim(), tracking.value.trim())
    }
}
