/*
 * Checks the product ID and quantity fields, then on the given coroutine scope builds a request
 * map from the shared form states and sends it to createSubscription. The submitting flag is
 * raised while the call runs. Success shows a toast and calls onCreated, and failure shows a toast
 * with the exception message.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import android.content.Context
import android.widget.Toast
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import kotlinx.coroutines.launch

internal class CreateSubscriptionAction(
    private val ctx: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val productIdText: androidx.compose.runtime.MutableState<String>,
    private val qtyText: androidx.compose.runtime.MutableState<String>,
    private val onCreated: () -> Unit,
    private val submitting: androidx.compose.runtime.MutableState<Boolean>,
    private val freqDays: androidx.compose.runtime.MutableState<Int>,
    private val productName: androidx.compose.runtime.MutableState<String>,
    private val weekdayText: androidx.compose.runtime.MutableState<String>,
    private val addressIdText: androidx.compose.runtime.MutableState<String>,
    private val note: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // toLongOrNull yields null for blank or out-of-range digit strings, which the check below
        // rejects.
        val pid = productIdText.value.toLongOrNull()
        // Blank or non-numeric quantity becomes 0, so it falls into the qty <= 0 rejection.
        val qty = qtyText.value.toIntOrNull() ?: 0
        if (pid == null) {
            Toast.makeText(ctx, "请输入商品 ID", Toast.LENGTH_SHORT).show()
            return
        }
        if (qty <= 0) {
            Toast.makeText(ctx, "请输入数量", Toast.LENGTH_SHORT).show()
            return
        }
        // The checks run before launching, so invalid input never sets submitting or reaches the
        // network.
        scope.launch {
            submitting.value = true
            try {
                val body = mutableMapOf<String, Any>().apply {
                    put("productId", pid)
                    put("qty", qty)
                    put("frequencyDays", freqDays.value)
                }
                if (productName.value.isNotBlank()) {
                    body["productName"] = productName.value.trim()
                }
                val wd = weekdayText.value.toIntOrNull()
                // A weekday is sent only for a 7-day frequency; a typed 9 is clamped to 7, and 0
                // to 1.
                if (freqDays.value == 7 && wd != null) {
                    body["weekday"] = wd.coerceIn(1, 7)
                }
                // The address ID is optional and is left out when blank or unparsable.
                val aid = addressIdText.value.toLongOrNull()
                if (aid != null) {
                    body["addressId"] = aid
                }
                if (note.value.isNotBlank()) {
                    body["note"] = note.value.trim()
                }
                NetworkModule.yxjP2Api.createSubscription(body)
                Toast.makeText(ctx, "已新建周期计划", Toast.LENGTH_SHORT).show()
                onCreated()
            } catch (e: Exception) {
                Toast.makeText(ctx, "创建失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Reset in finally so the flag clears after both success and failure.
                submitting.value = false
            }
        }
    }
}
