/*
 * Submits return shipping details for one after-sale record and pushes the result into detail and
 * the record list. Any failure, including a response without the submitted tracking, triggers a
 * detail re-fetch to confirm before an error is reported.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleDto
import com.syrania.youxiaojiang.shop.data.model.CustomerShipBackBody

/** 提交寄回物流。 */
internal suspend fun submitShipBack(
    id: Long,
    company: String,
    tracking: String,
    ctx: android.content.Context,
    detail: androidx.compose.runtime.MutableState<CustomerAfterSaleDto?>,
    records: androidx.compose.runtime.MutableState<List<CustomerAfterSaleDto>>,
    shipSubmitting: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Kept outside runCatching so the reconcile step can run as plain suspend code afterward.
    var shipBackFailure: Throwable? = null
    runCatching {
        val body = CustomerShipBackBody(company, tracking)
        val dto = requireAfterSaleRecord(NetworkModule.afterSaleApi.shipBack(id, body), id)
        // A successful call is not enough; the returned record must also pass the commit check for
        // this carrier and tracking number.
        if (!shipBackWasCommitted(dto, company, tracking)) {
            error("寄回响应未返回已提交的物流信息")
        }
        dto
    }.onSuccess { dto ->
        detail.value = dto
        // Replaces only the entry with the same id; if no entry matches, the list is unchanged.
        records.value = records.value.map { if (it.id == dto.id) dto else it }
        android.widget.Toast.makeText(ctx, "寄回物流已提交", android.widget.Toast.LENGTH_SHORT).show()
    }.onFailure { failure ->
        shipBackFailure = failure
    }

    // 提交失败时重新读取详情，核对物流信息是否实际已提交
    shipBackFailure?.let { submitFailure ->
        val reconcileResult = runCatching { requireAfterSaleRecord(NetworkModule.afterSaleApi.detail(id), id) }
        // A failed re-fetch becomes null and so counts as not committed.
        val reconciledDto = reconcileResult.getOrNull()
        val committed = shipBackWasCommitted(reconciledDto, company, tracking)
        if (committed) {
            val dto = checkNotNull(reconciledDto)
            detail.value = dto
            records.value = records.value.map { if (it.id == dto.id) dto else it }
            android.widget.Toast.makeText(ctx, "已核对：寄回物流已提交", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            val reason = submitFailure.message
            android.widget.Toast.makeText(
                ctx,
                "提交结果未确认：$reason，请重新读取详情后再操作",
                android.widget.Toast.LENGTH_LONG,
            ).show()
        }
    }

    // Cleared on every path; setting it to true is left to the caller.
    shipSubmitting.value = false
}
