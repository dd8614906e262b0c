package com.syrania.youxiaojiang.shop.data.ws

/** Cancellation handle for delayed transport work. */
interface CustomerChatScheduledTask {
    /**
     * Handle returned by CustomerChatScheduler.schedule for withdrawing delayed work.
     */
    fun cancel()
}
