/*
 * Reloads the order list and copies the result into Compose state through small read and write
 * helpers. Each reload takes a request id from the version object and checks it after the network
 * call, so only the newest request writes orders or flags.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import java.util.concurrent.CancellationException

private fun readPage(page: MutableState<Int>): Int = page.value

private fun writePage(page: MutableState<Int>, value: Int) {
    page.value = value
}

private fun readOrders(orders: MutableState<List<OrderDto>>): List<OrderDto> = orders.value

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readRefreshing(refreshing: MutableState<Boolean>): Boolean = refreshing.value

private fun writeRefreshing(refreshing: MutableState<Boolean>, value: Boolean) {
    refreshing.value = value
}

private fun writeOrders(orders: MutableState<List<OrderDto>>, value: List<OrderDto>) {
    orders.value = value
}

private fun readSelected(selected: MutableState<OrderDto?>): OrderDto? = selected.value

private fun readConfirmDeleteId(confirmDeleteId: MutableIntState): Int = confirmDeleteId.intValue

// Only the most recent request may update the screen state.
internal suspend fun reloadOrders(
    version: OrderListRequestVersion,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    orders: MutableState<List<OrderDto>>,
) {
    // Taking a fresh id first makes any earlier in-flight request stale, so its result and flag
    // changes are skipped.
    val requestId = version.next()
    writeLoading(loading, true)
    // Cleared before the call and set true only when the call fails.
    writeRefreshing(refreshing, false)
    try {
        val loaded = ApiMappers.orderList(
            NetworkModule.orderApi.orderList(null),
        )
        if (!version.isCurrent(requestId)) {
            // A stale request leaves loading alone; the newer request clears it.
            return
        }
        writeOrders(orders, loaded)
    } catch (error: CancellationException) {
        if (version.isCurrent(requestId)) {
            writeLoading(loading, false)
        }
        throw error
    } catch (_: Throwable) {
        if (version.isCurrent(requestId)) {
            writeRefreshing(refreshing, true)
        }
    }
    if (version.isCurrent(requestId)) {
        writeLoading(loading, false)
    }
}
