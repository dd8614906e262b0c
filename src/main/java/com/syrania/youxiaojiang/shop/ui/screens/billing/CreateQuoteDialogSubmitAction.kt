/*
 * Checks the quote form's shared text states, then builds a map of only the filled-in fields and
 * sends it to createQuote in a coroutine. The form's filter and change callbacks write the same
 * MutableState objects this action reads, so the values are already cleaned when invoke runs. The
 * submitting flag is set while the request runs and cleared in finally, and the button label reads
 * it. onCreated runs only after a successful call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import kotlinx.coroutines.launch

internal class CreateQuoteDialogSubmitAction(
    private val ctx: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val qtyText: androidx.compose.runtime.MutableState<String>,
    private val productIdText: androidx.compose.runtime.MutableState<String>,
    private val productName: androidx.compose.runtime.MutableState<String>,
    private val onCreated: () -> Unit,
    private val submitting: androidx.compose.runtime.MutableState<Boolean>,
    private val expectedPriceText: androidx.compose.runtime.MutableState<String>,
    private val totalBudgetText: androidx.compose.runtime.MutableState<String>,
    private val needDate: androidx.compose.runtime.MutableState<String>,
    private val note: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Blank or non-numeric text becomes 0, and so does a number too large for Int such as
        // "99999999999", so all of these fail the check below.
        val qty = qtyText.value.toIntOrNull() ?: 0
        if (qty <= 0) { android.widget.Toast.makeText(ctx, "请输入数量", android.widget.Toast.LENGTH_SHORT).show(); return }
        // Either a valid ID or a name is enough to pass this check.
        if (productIdText.value.toLongOrNull() == null && productName.value.isBlank()) { android.widget.Toast.makeText(ctx, "请填商品 ID 或名称", android.widget.Toast.LENGTH_SHORT).show(); return }
        scope.launch {
            submitting.value = true
            try {
                val payload = mutableMapOf<String, Any?>(
                    "qty" to qty
                )
                // Keys are added only for values that parse or are non-blank, so the request
                // leaves out empty fields instead of sending null or empty strings.
                productIdText.value.toLongOrNull()?.let { payload["productId"] = it }
                val nameValue = productName.value
                if (nameValue.isNotBlank()) {
                    payload["productName"] = nameValue.trim()
                }
                // Text with two dots such as "1.2.3" does not parse, so the price is left out
                // rather than rejected.
                val expectedPriceValue = expectedPriceText.value.toBigDecimalOrNull()
                if (expectedPriceValue != null) {
                    payload["expectedPrice"] = expectedPriceValue
                }
                val totalBudgetValue = totalBudgetText.value.toBigDecimalOrNull()
                if (totalBudgetValue != null) {
                    payload["totalBudget"] = totalBudgetValue
                }
                val needDateValue = needDate.value
                if (needDateValue.isNotBlank()) {
                    payload["needDate"] = needDateValue.trim()
                }
                val noteValue = note.value
                if (noteValue.isNotBlank()) {
                    payload["note"] = noteValue.trim()
                }
                com.syrania.youxiaojiang.shop.data.api.NetworkModule.yxjP2Api.createQuote(payload)
                android.widget.Toast.makeText(ctx, "已提交,业务员会尽快回复", android.widget.Toast.LENGTH_SHORT).show()
                // Reached only if createQuote returned without throwing; on failure the catch
                // shows the exception message instead.
                onCreated()
            } catch (e: Exception) {
                android.widget.Toast.makeText(ctx, "提交失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
            } finally { submitting.value = false }
        }
    }
}
