/*
 * Callback that stores its captured header in shared state as the header awaiting deletion.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

private class RequestDeleteHeader(
    private val h: InvoiceHeader,
    private val deleteFor: MutableState<InvoiceHeader?>,
) : () -> Unit {
    override fun invoke() {
        deleteFor.value = h
    }
}
