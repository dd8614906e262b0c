/*
 * Builds install ids as the prefix plus a lowercase UUID, and accepts a stored id only if it
 * matches that format.
 */
package com.syrania.youxiaojiang.shop.data.store

import java.util.Locale
import java.util.UUID

/** Creates and validates prefixed, lowercase UUID install identities. */
object InstallIdentityPolicy {
    private const val PREFIX = "yxjc-"
    private val PATTERN = Regex(
        "^yxjc-[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
    )

    fun normalize(raw: String?): String? {
        // Trimming and lowercasing first lets an uppercase or padded id still match, and null
        // input gives null.
        val value = raw?.trim()?.lowercase(Locale.ROOT) ?: return null
        return value.takeIf { it.matches(PATTERN) }
    }

    fun create(uuid: UUID = UUID.randomUUID()): String = PREFIX + uuid.toString().lowercase(Locale.ROOT)
}
