/*
 * Raises the join quantity by one, up to the maxJoinQty fixed when the action is built.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState

internal class GroupBuyIncrementQtyAction(
    private val maxJoinQty: Int,
    private val joinQtyState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // With maxJoinQty 5, 4 becomes 5 and 5 stays 5.
        if (joinQtyState.intValue < maxJoinQty) {
            joinQtyState.intValue = joinQtyState.intValue + 1
        }
    }
}
