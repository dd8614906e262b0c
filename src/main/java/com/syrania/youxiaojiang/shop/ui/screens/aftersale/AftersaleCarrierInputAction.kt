/*
 * Stores carrier input cut to its first 12 characters, so a 15-character entry keeps only 12.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableState

internal class AftersaleCarrierInputAction(
    private val carrierState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        carrierState.value = value.take(12)
    }
}
