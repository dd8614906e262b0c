package com.syrania.youxiaojiang.shop.data.ws

/** Injectable delayed execution boundary. */
interface CustomerChatScheduler {
    /**
     * Returns a handle so the pending action can be cancelled later.
     */
    fun schedule(delayMillis: Long, action: () -> Unit): CustomerChatScheduledTask
}
