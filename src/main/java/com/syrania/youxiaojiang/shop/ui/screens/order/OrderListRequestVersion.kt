/*
 * Hands out rising version numbers, and isCurrent is true only for the latest one issued, under
 * one shared lock.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

internal class OrderListRequestVersion {
    private var current = 0L

    @Synchronized
    fun next(): Long {
        // addExact throws instead of wrapping past Long.MAX_VALUE.
        current = Math.addExact(current, 1L)
        return current
    }

    @Synchronized
    fun isCurrent(version: Long): Boolean = current == version
}
