package com.syrania.youxiaojiang.shop.data.store

/** Customer-account session generation counter; wraps to 1 after Long.MAX_VALUE. */
object CustomerSessionGenerationPolicy {
    /**
     * On overflow this wraps to 1 rather than 0, e.g. next(Long.MAX_VALUE) == 1.
     */
    fun next(current: Long): Long =
        if (current == Long.MAX_VALUE) 1L else current + 1L
}
