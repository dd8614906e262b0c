/*
 * Switches from the recovery dialog to the abandon confirmation by clearing one flag and setting
 * the other, so the two are never both flagged.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableState

internal class AftersaleShowAbandonAction(
    private val showRecoveryDialogState: MutableState<Boolean>,
    private val showAbandonConfirmationState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRecoveryDialogState.value = false
        showAbandonConfirmationState.value = true
    }
}
