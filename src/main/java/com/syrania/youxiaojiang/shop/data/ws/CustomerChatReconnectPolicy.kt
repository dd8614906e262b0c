package com.syrania.youxiaojiang.shop.data.ws

import kotlin.ranges.coerceAtMost

/**
 * Computes the bounded delay before the next customer chat reconnect. The first socket opens
 * immediately; every consecutive failure doubles the delay from three seconds up to a
 * thirty-second ceiling.
 */
object CustomerChatReconnectPolicy {
    private const val BASE_DELAY_MS = 3_000L
    private const val MAX_DELAY_MS = 30_000L

    fun delayMillis(failedAttempts: Long): Long {
        // Zero or negative means no failure yet, so connect immediately.
        if (failedAttempts <= 0L) return 0L
        // Clamp the exponent so the shift cannot overflow and long outages keep the maximum delay.
        val exponent = (failedAttempts - 1L).coerceAtMost(20L).toInt()
        // Attempts 1 to 4 give 3, 6, 12 and 24 seconds; attempt 5 onward hits the 30-second cap.
        return (BASE_DELAY_MS * (1L shl exponent)).coerceAtMost(MAX_DELAY_MS)
    }
}
