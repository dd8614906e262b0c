/*
 * Serves as a no-argument callback that resets the shared claim result state to null whenever it
 * is invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.VipClaimResp

private class VipDayClearClaimResult(
    private val claimResult: MutableState<VipClaimResp?>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        claimResult.value = null
    }
}
