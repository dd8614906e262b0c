/*
 * Callback that clears the shared claim result to null and then navigates to the "coupons" route.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.VipClaimResp

private class VipDayNavigateToCoupons(
    private val nav: NavController,
    private val claimResult: MutableState<VipClaimResp?>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        // Cleared first, so the stored response is gone before the route changes.
        claimResult.value = null
        nav.navigate("coupons")
    }
}
