/*
 * Shares the customer session from TokenStore and signals expiry. trigger publishes the cleared
 * session before it emits the event, so a listener that checks session with
 * shouldHandleCustomerSessionExpiry sees the two agree.
 */
package com.syrania.youxiaojiang.shop.data

import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 进程级登录过期总线：发布当前顾客会话，并在会话被清除时发出过期事件。
 */
object SessionExpiry {
    /**
     * Lazy, so TokenStore is first read when session, synchronize or trigger is first used.
     */
    private val relay by lazy { CustomerSessionStateRelay(TokenStore.captureSession()) }

    /** 当前顾客会话的可观察快照。 */
    val session: StateFlow<CustomerAccountSession>
        get() = relay.session

    /** 不重放的过期事件流；额外缓冲一个事件，使 `tryEmit` 可以不挂起地发出。 */
    val event = MutableSharedFlow<CustomerSessionExpiryEvent>(extraBufferCapacity = 1)

    /** 发布给定会话，默认取自 [TokenStore] 的当前会话。 */
    fun synchronize(current: CustomerAccountSession = TokenStore.captureSession()) {
        relay.synchronize(current)
    }

    /**
     * 发布被清除的会话，并发出对应的过期事件。
     */
    fun trigger(clearedSession: CustomerAccountSession) {
        relay.synchronize(clearedSession)
        // tryEmit never suspends: with no subscribers the event is dropped, and it is also dropped
        // if the single buffer slot is already taken.
        event.tryEmit(CustomerSessionExpiryEvent(clearedSession))
    }
}

/**
 * 仅当当前会话未登录且与事件中被清除的会话一致时，才处理该过期事件。
 */
fun shouldHandleCustomerSessionExpiry(
    event: CustomerSessionExpiryEvent,
    current: CustomerAccountSession,
): Boolean = !current.loggedIn && event.clearedSession == current
