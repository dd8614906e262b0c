/*
 * Guards one atomic flag: tryAcquire succeeds only while the flag is clear, and release clears it
 * again.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import java.util.concurrent.atomic.AtomicBoolean

class OrderSubmissionSingleFlight {
    private val active = AtomicBoolean(false)

    fun tryAcquire(): Boolean = active.compareAndSet(false, true)

    fun release() {
        active.set(false)
    }

    fun isActive(): Boolean = active.get()
}
