/*
 * Builds an invoice header from form fields, saves it through the API, then shows a toast and
 * leaves the screen; on failure it shows the error message and stays.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

internal suspend fun saveInvoiceHeader(
    id: Long?,
    ctx: android.content.Context,
    isEdit: Boolean,
    nav: NavController,
    saving: (Boolean) -> Unit,
    title: String,
    type: String,
    taxNo: String,
    companyAddress: String,
    companyPhone: String,
    bankName: String,
    bankAccount: String,
    isDefault: Boolean,
) {
    // Signals saving before the request; the finally block lowers it on every outcome.
    saving(true)
    try {
        // Fields are trimmed; blank optional fields are sent as null, while a blank title is sent
        // as an empty string.
        val body = InvoiceHeader(
            id,
            title.trim(),
            type,
            taxNo.trim().ifBlank { null },
            companyAddress.trim().ifBlank { null },
            companyPhone.trim().ifBlank { null },
            bankName.trim().ifBlank { null },
            bankAccount.trim().ifBlank { null },
            isDefault,
        )
        NetworkModule.yxjP2Api.saveHeader(body)
        android.widget.Toast.makeText(ctx, if (isEdit) "已更新" else "已新建",
            android.widget.Toast.LENGTH_SHORT).show()
        // Reached only after saveHeader returns, so a failed save keeps the user on the form.
        nav.popBackStack()
    } catch (e: Exception) {
        android.widget.Toast.makeText(ctx, "保存失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        saving(false)
    }
}
