/*
 * Binds one stored pending submission and the screen state it needs into a no-argument callback,
 * so a button can later retry that exact submission.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmissionStore
import kotlinx.coroutines.CoroutineScope

/** 重新提交本机保存的待提交服务单。 */
internal class SubmitPendingAction(
    private val stored: PendingServiceSubmission,
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val ctx: Context,
    private val pendingStore: PendingServiceSubmissionStore,
    private val userId: Long,
    private val nav: NavController,
    private val pendingSubmission: MutableState<PendingServiceSubmission?>,
    private val hasPendingSubmission: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards the captured values to submitPending, with the stored submission last.
     * Any change to that function's parameter order must be mirrored here.
     */
    override fun invoke() = submitPending(
        scope, submitting, ctx, pendingStore, userId, nav,
        pendingSubmission, hasPendingSubmission, stored,
    )
}
