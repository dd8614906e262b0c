package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.Invoice

/**
 * Suspends while passing the five state holders, unchanged and in the same order, to the screen's
 * reload routine.
 */
internal suspend fun reloadInvoices(
    reloadGenerationDelegate: MutableIntState,
    tabIdxDelegate: MutableState<Int>,
    loadingDelegate: MutableState<Boolean>,
    loadErrorDelegate: MutableState<String?>,
    invoicesDelegate: MutableState<List<Invoice>>
) {
    reload(
        reloadGenerationDelegate,
        tabIdxDelegate,
        loadingDelegate,
        loadErrorDelegate,
        invoicesDelegate
    )
}
