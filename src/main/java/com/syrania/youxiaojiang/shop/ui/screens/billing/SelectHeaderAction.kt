/*
 * Writes the captured header's id into the selected-header state when invoked, replacing any
 * earlier choice; SubmitAction treats a null there as no header chosen.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

private class SelectHeaderAction(
    private val header: InvoiceHeader,
    private val selectedHeaderId: MutableState<Long?>
) : Function0<Unit> {
    override fun invoke() {
        selectedHeaderId.value = header.id
    }
}
