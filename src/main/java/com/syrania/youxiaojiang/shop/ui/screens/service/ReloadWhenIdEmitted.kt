/*
 * Collects a flow of order ids and reloads this screen's order only when an emitted id matches its
 * own. Matching ids are also skipped while busy is true, for example before ConfirmQuoteAction
 * clears it. Such an emission is dropped, not queued for later.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

import kotlinx.coroutines.flow.FlowCollector

internal class ReloadWhenIdEmitted(
    private val id: Long,
    private val busy: MutableState<Boolean>,
    private val order: MutableState<ServiceOrderDto?>,
    private val requestToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val notFound: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value == id && !busy.value) {
            reload(id, order, requestToken, loading, loadError, notFound, refreshError, false)
        }
    }
}
