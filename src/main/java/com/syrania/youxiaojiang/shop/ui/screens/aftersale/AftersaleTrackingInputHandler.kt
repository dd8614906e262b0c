/*
 * Stores a cleaned copy of each edit in the tracking state instead of the raw input.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableState

/**
 * 售后详情 · 回寄单号输入：转大写，仅保留字母数字与 `-`，最多 30 位。
 */
internal class AftersaleTrackingInputHandler(
    private val tracking: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // For example, "sf 12_3-a" becomes "SF123-A". The 30-character cap applies after
        // filtering, and isLetterOrDigit also keeps non-ASCII letters.
        tracking.value = input.uppercase().filter { it.isLetterOrDigit() || it == '-' }.take(30)
    }
}
