/*
 * Lowers the join quantity by one, never going below 1.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState

internal class GroupBuyDecrementQtyAction(
    private val joinQtyState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // At 1 the press is ignored and quantity stays 1; at 3 it becomes 2.
        if (joinQtyState.intValue > 1) {
            joinQtyState.intValue = joinQtyState.intValue - 1
        }
    }
}
