/*
 * Runs one coupon claim as a suspend callable. It marks the product id as in progress, calls the
 * claim API, stores the checked response and sets the claimed-today flag, then clears the
 * in-progress mark however the call ends.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.VipClaimResp

import java.util.concurrent.CancellationException

internal class ClaimCouponTask(
    private val pid: Long,
    private val ctx: Context,
    private val claiming: MutableState<Long?>,
    private val claimResult: MutableState<VipClaimResp?>,
    private val claimedToday: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        claiming.value = pid
        try {
            val resp = NetworkModule.yxjP3Api.claimVipCoupon(pid)
            claimResult.value = requireVipClaimResponse(resp)
            claimedToday.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(ctx, "领券失败: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            claiming.value = null
        }
    }
}
