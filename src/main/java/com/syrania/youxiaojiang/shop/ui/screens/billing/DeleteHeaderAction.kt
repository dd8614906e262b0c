package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 删除抬头按钮动作。 */
class DeleteHeaderAction(
    private val header: InvoiceHeader,
    private val scope: CoroutineScope,
    private val deleteFor: MutableState<InvoiceHeader?>,
    private val ctx: Context,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val headers: MutableState<List<InvoiceHeader>>,
) : () -> Unit {
    override fun invoke() {
        // Without an id nothing happens, and the pending delete request is left set.
        val headerId = header.id ?: return
        // Cleared before the network call, so the confirmation closes even if deletion then fails.
        deleteFor.value = null
        scope.launch {
            try {
                NetworkModule.yxjP2Api.deleteHeader(headerId)
                Toast.makeText(ctx, "已删除", Toast.LENGTH_SHORT).show()
                // Reached only on success; a failure leaves the list unchanged.
                reload(loading, loadError, headers)
            } catch (e: Exception) {
                Toast.makeText(ctx, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
