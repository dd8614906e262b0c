/*
 * Reads a stored session map by key, keeping only values of the expected type and raising negative
 * numbers to 0.
 */
package com.syrania.youxiaojiang.shop.data.store

object CustomerStoredSessionPolicy {
    fun decode(values: Map<String, Any?>): CustomerStoredSession {
        val token = values["token"]
        val uid = values["uid"]
        val generation = values["session_generation"]
        // A missing key still counts as valid, but a uid stored as an Int gives ownerUid 0 and
        // validTypes false.
        return CustomerStoredSession(
            token = token as? String,
            ownerUid = (uid as? Long)?.coerceAtLeast(0L) ?: 0L,
            generation = (generation as? Long)?.coerceAtLeast(0L) ?: 0L,
            validTypes = (token == null || token is String) &&
                (uid == null || uid is Long) &&
                (generation == null || generation is Long),
        )
    }
}
