/*
 * Keeps one customer session as state; synchronize replaces it, and collectors of session see each
 * new value.
 */
package com.syrania.youxiaojiang.shop.data

import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 保存当前顾客会话状态并以只读流对外发布。 */
class CustomerSessionStateRelay(initial: CustomerAccountSession) {
    private val mutableSession = MutableStateFlow(initial)
    /** 可观察的顾客会话快照。 */
    val session: StateFlow<CustomerAccountSession> = mutableSession.asStateFlow()

    /** 发布给定的会话。 */
    fun synchronize(current: CustomerAccountSession) {
        // StateFlow skips a value equal to the current one, so re-publishing an equal session
        // notifies no collector.
        mutableSession.value = current
    }
}
