/*
 * Wraps the abandon-local-retries action as a no-argument callback. It asks the pending store to
 * drop this user's locally saved retry record. Only when that succeeds does it clear the pending
 * submission, reset the has-pending flag, close the confirmation dialog and tell the user to check
 * their service orders.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmissionStore

/**
 * 放弃本机重试记录：清理成功则清空待提交状态并关闭确认弹窗。
 */
internal class AbandonLocalRetries(
    private val pendingStore: PendingServiceSubmissionStore,
    private val userId: Long,
    private val ctx: Context,
    private val pendingSubmission: MutableState<PendingServiceSubmission?>,
    private val hasPendingSubmission: MutableState<Boolean>,
    private val showAbandonPendingDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (pendingStore.abandonLocally(userId)) {
            pendingSubmission.value = null
            hasPendingSubmission.value = false
            showAbandonPendingDialog.value = false
            Toast.makeText(
                ctx,
                "已放弃本机重试记录，请先核对我的服务",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            // On failure no state changes, so the dialog stays open for another try.
            Toast.makeText(ctx, "本机记录清理失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
}
