/*
 * Submits an invoice application after checking that both an order and a header are selected. A
 * missing selection shows a short toast and returns before any coroutine starts. Otherwise a
 * coroutine on the given scope sends the order id, header id as text, client request id and
 * optional reason. Success shows a toast and calls onSubmitted; any exception shows a toast with
 * its message instead.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.InvoiceApplyRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubmitAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectedOrderId: MutableState<String?>,
    private val selectedHeaderId: MutableState<Long?>,
    private val onSubmitted: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val clientRequestId: MutableState<String>,
    private val reason: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        val orderId = selectedOrderId.value
        val headerId = selectedHeaderId.value
        // Order is checked before header, so with both missing only the order toast appears.
        if (orderId == null) {
            Toast.makeText(context, "\u8bf7\u9009\u62e9\u53ef\u5f00\u7968\u8ba2\u5355", Toast.LENGTH_SHORT).show()
            return
        }
        if (headerId == null) {
            Toast.makeText(context, "\u8bf7\u9009\u62e9\u62ac\u5934", Toast.LENGTH_SHORT).show()
            return
        }
        // Order and header ids are captured before launch, while request id and reason are read
        // inside the coroutine.
        scope.launch {
            submitting.value = true
            try {
                val api = NetworkModule.yxjP2Api
                val headerIdText = headerId.toString()
                // Repeated submits send the same id until this state is given a new value.
                val requestId = clientRequestId.value
                val reasonValue = reason.value.trim()
                // A blank reason is sent as absent
                val request = InvoiceApplyRequest(
                    orderId,
                    headerIdText,
                    requestId,
                    if (reasonValue.isBlank()) null else reasonValue
                )
                api.applyInvoice(request)
                Toast.makeText(context, "\u7533\u8bf7\u6210\u529f", Toast.LENGTH_SHORT).show()
                onSubmitted()
            } catch (e: Exception) {
                Toast.makeText(context, "\u7533\u8bf7\u5931\u8d25: " + e.message, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after both success and failure, so the busy flag never stays set.
                submitting.value = false
            }
        }
    }
}
