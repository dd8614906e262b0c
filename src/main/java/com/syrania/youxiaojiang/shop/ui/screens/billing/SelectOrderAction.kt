/*
 * Writes the captured order's id into the selected-order state when invoked, replacing any earlier
 * choice; SubmitAction treats a null there as no order chosen.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.InvoiceEligibleOrder

private class SelectOrderAction(
    private val order: InvoiceEligibleOrder,
    private val selectedOrderId: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        selectedOrderId.value = order.orderId
    }
}
