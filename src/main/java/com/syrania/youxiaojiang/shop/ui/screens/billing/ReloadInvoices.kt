/*
 * Passes the reload generation counter, the selected tab, and the loading, error and invoice
 * states to reload, unchanged and in the same order.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.Invoice

internal suspend fun reloadInvoices(
    reloadGeneration: MutableIntState,
    tabIdx: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    invoices: MutableState<List<Invoice>>
) {
    reload(
        reloadGeneration,
        tabIdx,
        loading,
        loadError,
        invoices
    )
}
