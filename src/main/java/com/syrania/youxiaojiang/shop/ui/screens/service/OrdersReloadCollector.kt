/*
 * Bridges a flow of Long ticks to reloadOrders: each emission runs one non-forced reload over the
 * shared states.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the orders each time a value is emitted; the value itself is ignored. */
internal class OrdersReloadCollector<T>(
    private val all: MutableState<List<ServiceOrderDto>>,
    private val requestToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val refreshError: MutableState<String?>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The next value is not emitted until this call returns, so reloads never overlap within
        // one collection.
        reloadOrders(all, requestToken, loading, loadError, refreshError, forced = false)
    }
}
