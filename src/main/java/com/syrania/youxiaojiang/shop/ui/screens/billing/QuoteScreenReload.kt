package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.Quote

/**
 * Reload effect of the quote screen: runs one reload of the quote list with the
 * screen's state.
 */
internal suspend fun quoteScreenReloadEffect(
    reloadGeneration: MutableIntState,
    tabIdx: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    quotes: MutableState<List<Quote>>,
) {
    // Suspends for as long as quoteScreenReload runs. Every state is passed through unchanged, in
    // this function's parameter order.
    quoteScreenReload(reloadGeneration, tabIdx, loading, loadError, quotes)
}
