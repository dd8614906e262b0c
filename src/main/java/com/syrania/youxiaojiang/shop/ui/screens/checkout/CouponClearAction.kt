/*
 * Removes any chosen coupon and closes the picker by writing both Compose states it was given.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.runtime.MutableState

/** Clears the selected coupon and dismisses the picker. */
internal class CouponClearAction(
    private val selectedCoupon: MutableState<Map<String, Any?>?>,
    private val showCouponPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // After this write, no coupon is selected.
        selectedCoupon.value = null
        showCouponPicker.value = false
    }
}
