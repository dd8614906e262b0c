/*
 * Bound to one coupon when constructed. Invoking it stores that coupon as the selection and hides
 * the picker.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.runtime.MutableState

/** Selects one coupon and dismisses the picker. */
internal class CouponSelectAction(
    private val coupon: Map<String, Any?>,
    private val selectedCoupon: MutableState<Map<String, Any?>?>,
    private val showCouponPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Stores a reference to the same map, not a copy.
        selectedCoupon.value = coupon
        showCouponPicker.value = false
    }
}
