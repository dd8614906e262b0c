package com.syrania.youxiaojiang.shop.data.store

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 未读消息角标的进程级共享状态，与 [CartBadge] 同一模式。
 */
object UnreadBadge {

    private val _count = MutableStateFlow(0)

    /** 未读消息数，不小于 0。 */
    val count: StateFlow<Int> = _count.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)

    /** 从线上重新拉取未读数；失败时保留原值。 */
    fun refresh() {
        scope.launch {
            runCatching { NetworkModule.yxjP1Api.unreadCount() }
                .onSuccess { _count.value = it.count.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt() }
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
