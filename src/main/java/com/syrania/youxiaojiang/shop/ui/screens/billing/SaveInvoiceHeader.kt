package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

private suspend fun saveInvoiceHeader(
    id: Long?,
    ctx: android.content.Context,
    isEdit: Boolean,
    nav: NavController,
    saving: MutableState<Boolean>,
    title: MutableState<String>,
    type: MutableState<String>,
    taxNo: MutableState<String>,
    companyAddress: MutableState<String>,
    companyPhone: MutableState<String>,
    bankName: MutableState<String>,
    bankAccount: MutableState<String>,
    isDefault: MutableState<Boolean>,
) {
    // Set before the request; the finally block clears it on every outcome.
    saving.value = true
    try {
        // Optional fields are trimmed and sent as null when blank. The title is trimmed but sent
        // even if empty.
        val body = InvoiceHeader(
            id,
            title.value.trim(),
            type.value,
            taxNo.value.trim().ifBlank { null },
            companyAddress.value.trim().ifBlank { null },
            companyPhone.value.trim().ifBlank { null },
            bankName.value.trim().ifBlank { null },
            bankAccount.value.trim().ifBlank { null },
            isDefault.value,
        )
        NetworkModule.yxjP2Api.saveHeader(body)
        android.widget.Toast.makeText(ctx, if (isEdit) "已更新" else "已新建",
            android.widget.Toast.LENGTH_SHORT).show()
        // Leaves the editor only after saveHeader returns without throwing.
        nav.popBackStack()
    } catch (e: Exception) {
        // A null message appears as the text "null".
        android.widget.Toast.makeText(ctx, "保存失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        saving.value = false
    }
}
