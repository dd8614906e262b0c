/*
 * Sends a stored after-sale submission with its saved idempotency key and settles the local
 * pending record from the outcome. A reply counts as success only when
 * afterSaleApplyResultIsAuthoritative accepts it; otherwise check throws inside runCatching and
 * the failure branch runs. Success clears the matching record and pops back, while a failure not
 * judged ambiguous clears it and resets the pending flags. submittingState is reset last on both
 * branches.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmissionStore

internal suspend fun submitAftersaleApply(
    pending: PendingAfterSaleSubmission,
    submissionStore: PendingAfterSaleSubmissionStore,
    context: Context,
    nav: NavController,
    pendingSubmissionState: MutableState<PendingAfterSaleSubmission?>,
    pendingRestoredState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
) {
    val applyResult = runCatching {
        NetworkModule.afterSaleApi.apply(pending.idempotencyKey, pending.body).also { result ->
            check(afterSaleApplyResultIsAuthoritative(result)) {
                "售后提交响应缺少权威申请编号"
            }
        }
    }
    // The result of clearIfMatches is not checked here; the confirmation toast, which uses
    // refundNo or else id, and the navigation happen regardless.
    applyResult.onSuccess { result ->
        submissionStore.clearIfMatches(
            pending.userId,
            pending.orderItemId,
            pending.idempotencyKey,
        )
        Toast.makeText(
            context,
            "申请已确认：${result.refundNo ?: result.id}，等待审核",
            Toast.LENGTH_SHORT,
        ).show()
        nav.popBackStack()
    }
    applyResult.onFailure { error ->
        val ambiguous = afterSaleFailureIsAmbiguous(error)
        // The local record is only dropped when the server clearly rejected the request.
        val cleared = !ambiguous && submissionStore.clearIfMatches(
            pending.userId,
            pending.orderItemId,
            pending.idempotencyKey,
        )
        // Screen state resets only on a confirmed clear; otherwise the pending record stays on
        // screen.
        if (cleared) {
            pendingSubmissionState.value = null
            pendingRestoredState.value = false
        }
        Toast.makeText(
            context,
            when {
                ambiguous ->
                    "提交结果尚未确认，原请求已保留；可安全重试或到售后中心重新核对"
                cleared ->
                    "服务端已明确拒绝本次申请：${error.message}，可修改后重新申请"
                else ->
                    "服务端已明确拒绝，但本机保护记录清理失败；请勿新建申请，稍后重试清理"
            },
            Toast.LENGTH_LONG,
        ).show()
    }
    submittingState.value = false
}
