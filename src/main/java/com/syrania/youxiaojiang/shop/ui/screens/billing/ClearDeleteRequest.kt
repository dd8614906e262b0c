package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

/** 取消删除：清除待删除的抬头。 */
class ClearDeleteRequest(
    private val deleteFor: MutableState<InvoiceHeader?>,
) : () -> Unit {
    /**
     * Being a function type, an instance can be passed directly wherever a no-argument callback is
     * expected.
     */
    override fun invoke() {
        // Writing null to the shared state clears the pending header; it does nothing if none is
        // pending.
        deleteFor.value = null
    }
}
