/*
 * Implements a no-argument callback that asks the pending-submission store to drop the local
 * record for this user and order item. If the store returns true, it clears the pending,
 * unreadable-record, restored and dialog flags and hands the form states to resetAftersaleForm. If
 * it returns false, every state is left untouched. A toast reports which outcome happened.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleItemDto
import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmission
import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmissionStore

/**
 * Holds no state of its own and writes only the Compose states passed in, so it must be built with
 * the same state objects the screen reads.
 */
internal class AftersaleAbandonLocalAction(
    private val submissionStore: PendingAfterSaleSubmissionStore,
    private val currentUserId: Long,
    private val orderItemId: Long,
    private val context: Context,
    private val pendingSubmissionState: MutableState<PendingAfterSaleSubmission?>,
    private val hasUnreadablePendingState: MutableState<Boolean>,
    private val pendingRestoredState: MutableState<Boolean>,
    private val showAbandonConfirmationState: MutableState<Boolean>,
    private val showRecoveryDialogState: MutableState<Boolean>,
    private val photos: SnapshotStateList<String>,
    private val itemState: MutableState<CustomerAfterSaleItemDto?>,
    private val typeState: MutableState<String>,
    private val quantityState: MutableIntState,
    private val amountTextState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val detailState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val deleted = submissionStore.abandonLocally(currentUserId, orderItemId)
        // A false result leaves the pending record and its dialogs in place, so the screen keeps
        // showing the unconfirmed submission.
        if (deleted) {
            pendingSubmissionState.value = null
            hasUnreadablePendingState.value = false
            pendingRestoredState.value = false
            showAbandonConfirmationState.value = false
            showRecoveryDialogState.value = false
            resetAftersaleForm(
                photos = photos,
                itemState = itemState,
                typeState = typeState,
                quantityState = quantityState,
                amountTextState = amountTextState,
                reasonState = reasonState,
                detailState = detailState,
            )
            // The message says only the local record was deleted, which does not mean the server
            // request failed.
            Toast.makeText(
                context,
                "已仅删除本机待确认记录；这不代表服务端申请失败",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            Toast.makeText(
                context,
                "本机记录删除失败，仍保持待确认保护",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
