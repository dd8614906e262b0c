/*
 * Callback that forwards its three dialog and restore-flag states to dismissAbandonConfirmation on
 * each invocation and holds no state itself. It must receive the same state objects the screen
 * observes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableState

internal class AftersaleDismissAbandonAction(
    private val showAbandonConfirmationState: MutableState<Boolean>,
    private val pendingRestoredState: MutableState<Boolean>,
    private val showRecoveryDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dismissAbandonConfirmation(
            showAbandonConfirmationState = showAbandonConfirmationState,
            pendingRestoredState = pendingRestoredState,
            showRecoveryDialogState = showRecoveryDialogState,
        )
    }
}
