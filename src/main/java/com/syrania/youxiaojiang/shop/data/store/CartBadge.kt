/*
 * Keeps the cart badge count in one process-wide StateFlow. set, inc and clear write it at once
 * and never let it drop below zero, while refresh replaces it on an IO coroutine with the summed
 * quantities of the cart lines.
 */
package com.syrania.youxiaojiang.shop.data.store

import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 购物车角标的进程级共享状态 —— 单一且明确的 source-of-truth。
 *
 * [StateFlow] 同一时刻只有一个值，所有写入者都经由本对象，读取者只此一份订阅。
 */
object CartBadge {

    private val _count = MutableStateFlow(0)

    /** 购物车各行数量之和，不小于 0。 */
    val count: StateFlow<Int> = _count.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)

    /** 直接写入给定数量（负数按 0 处理）。 */
    fun set(n: Int) {
        _count.value = n.coerceAtLeast(0)
    }

    /** 从线上重新拉取购物车并对账角标。
     *  拉取失败时静默保留原值（角标显示最后一次已知的真实状态，而非擦零）。 */
    fun refresh() {
        scope.launch {
            // Any failure in the request or the mapping is swallowed, so the last count stays.
            runCatching {
                val resp = NetworkModule.orderApi.cartList()
                val rows = ApiMappers.cartList(resp)
                // Null quantities count as 0, so rows with qty 2, null and 3 give 5.
                _count.value = rows.sumOf { it.qty ?: 0 }
            }
        }
    }

    /** 本地增减计数，结果不小于 0。 */
    fun inc(by: Int = 1) {
        _count.value = (_count.value + by).coerceAtLeast(0)
    }

    fun clear() {
        _count.value = 0
    }
}
