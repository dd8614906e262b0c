/*
 * Closes the coupon picker by setting its visibility state to false and leaves the selection
 * unchanged.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.runtime.MutableState

/** Dismisses the coupon picker. */
internal class CouponPickerDismissAction(
    private val showCouponPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCouponPicker.value = false
    }
}
