/*
 * Renders one cell of a lazy grid of VIP day products: it picks the product by index, checks
 * whether that product's claim is in progress, and builds a VipDayCard wired to a claim handler
 * and a detail-navigation handler. The claiming, claimed-today and claim-result states are passed
 * to the claim handler and read here, so each card reflects their current values on recomposition.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.VipDayProduct
import kotlinx.coroutines.CoroutineScope

private class VipDayGridItem(
    private val items: List<VipDayProduct>,
    private val claimingState: MutableState<Long?>,
    private val claimedTodayState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val claimResult: MutableState<com.syrania.youxiaojiang.shop.data.model.VipClaimResp?>,
    private val nav: NavController,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must fall within items; an out-of-range index throws.
        val product = items[index]
        // Only the product whose claim is currently running shows the claiming state
        val isClaiming = claimingState.value == vipDayProductId(product)
        VipDayCard(
            product = product,
            claiming = isClaiming,
            claimedToday = claimedTodayState.value,
            onClaim = ClaimClickHandler(product, this.scope, context, claimingState, claimResult, claimedTodayState),
            onClick = ProductDetailClickHandler(nav, product),
        )
    }
}
