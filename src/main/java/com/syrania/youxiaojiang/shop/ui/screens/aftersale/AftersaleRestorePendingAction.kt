/*
 * Binds one pending submission to the form and recovery states, so the screen can pass a
 * no-argument callback. Invoking it forwards everything to restorePendingSubmission. The captured
 * pending value is fixed at construction, so a new instance is needed when the pending record
 * changes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmission

/**
 * The fields must be the screen's live state objects; separate copies would leave the visible form
 * unchanged.
 */
internal class AftersaleRestorePendingAction(
    private val pending: PendingAfterSaleSubmission,
    private val photos: SnapshotStateList<String>,
    private val typeState: MutableState<String>,
    private val quantityState: MutableIntState,
    private val amountTextState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val pendingRestoredState: MutableState<Boolean>,
    private val showRecoveryDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        restorePendingSubmission(
            photos = photos,
            typeState = typeState,
            quantityState = quantityState,
            amountTextState = amountTextState,
            reasonState = reasonState,
            detailState = detailState,
            pendingRestoredState = pendingRestoredState,
            showRecoveryDialogState = showRecoveryDialogState,
            pending = pending,
        )
    }
}
