package com.syrania.youxiaojiang.shop.data.store

/**
 * Allocation of login attempt ids; an attempt is current only while it remains
 * the latest allocation.
 */
object CustomerLoginAttemptPolicy {
    fun next(current: Long): Long = CustomerSessionGenerationPolicy.next(current)

    /**
     * Zero or negative ids are never current, even when both arguments match.
     */
    fun isCurrent(current: Long, candidate: Long): Boolean =
        candidate > 0L && current == candidate
}
