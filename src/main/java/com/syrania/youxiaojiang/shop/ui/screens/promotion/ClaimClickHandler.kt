/*
 * Works as a no-argument click callback. Each call resolves the product's id and launches a
 * coroutine in the given scope that runs ClaimCouponTask, which then updates the three shared
 * Compose states.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.Context

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.VipClaimResp
import com.syrania.youxiaojiang.shop.data.model.VipDayProduct

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClaimClickHandler(
    private val vp: VipDayProduct,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val claiming: MutableState<Long?>,
    private val claimResult: MutableState<VipClaimResp?>,
    private val claimedToday: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The id is resolved on the calling thread, before the coroutine launches.
        val pid = vipDayProductId(vp)
        scope.launch {
            ClaimCouponTask(pid, ctx, claiming, claimResult, claimedToday)()
        }
    }
}
