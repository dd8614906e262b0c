package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SetDefaultHeaderAction(
    private val h: InvoiceHeader,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val headers: MutableState<List<InvoiceHeader>>,
) : () -> Unit {
    override fun invoke() {
        // A header without an id is skipped silently, with no request and no toast.
        val id = h.id ?: return
        scope.launch {
            try {
                NetworkModule.yxjP2Api.setDefaultHeader(id)
                Toast.makeText(ctx, "已设为默认", Toast.LENGTH_SHORT).show()
                // Reload runs only after setDefaultHeader returns; any exception skips it and only
                // shows the failure toast.
                reloadHeaders(loading, loadError, headers)
            } catch (e: Exception) {
                Toast.makeText(ctx, "设置失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
