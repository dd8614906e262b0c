package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.Invoice

// State getters and setters used by the invoice list screen, and the suspend reload that fetches
// invoices for the selected tab.

////////////////////////////////////////////////////////////////////////////////
// 页面容器状态提升
////////////////////////////////////////////////////////////////////////////////

private fun getTabIndex(state: MutableState<Int>): Int = state.value
private fun setTabIndex(state: MutableState<Int>, i: Int) { state.value = i }

private fun getInvoices(state: MutableState<List<Invoice>>): List<Invoice> = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getErrorMessage(state: MutableState<String?>): String? = state.value

private fun getPage(state: MutableState<Int>): Int = state.value
private fun setPage(state: MutableState<Int>, i: Int) { state.value = i }

private fun getRequestId(state: MutableIntState): Int = state.intValue

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value
private fun setRefreshing(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// ============================================================================
// 数据加载
// ============================================================================

private suspend fun reload(
    requestId: MutableIntState,
    tabIndex: MutableState<Int>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    invoices: MutableState<List<Invoice>>,
) {
    // Bumping the id first marks every earlier in-flight reload as stale, so a slow older response
    // cannot overwrite this one.
    setRequestId(requestId, getRequestId(requestId) + 1)
    val rid = getRequestId(requestId)
    val cur = getTabIndex(tabIndex)
    setLoading(loading, true)
    setErrorMessage(errorMessage, null)
    // Clearing the list keeps the previous tab's invoices from showing while this tab loads.
    setInvoices(invoices, emptyList())
    // Results are applied only if no newer reload has started and the tab is unchanged.
    try {
        // A blank tab key is sent as null. The tab index must be a valid index into INV_TABS.
        val key = INV_TABS[getTabIndex(tabIndex)].key.ifBlank { null }
        val res = NetworkModule.yxjP2Api.invoices(key)
        if (rid == getRequestId(requestId) && getTabIndex(tabIndex) == cur) setInvoices(invoices, res)
    } catch (e: Exception) {
        if (rid == getRequestId(requestId) && getTabIndex(tabIndex) == cur)
            setErrorMessage(errorMessage, e.message ?: "网络连接异常")
    }
    // A superseded reload leaves loading set, because the newer reload will clear it when it
    // finishes.
    if (rid == getRequestId(requestId) && getTabIndex(tabIndex) == cur) setLoading(loading, false)
}
