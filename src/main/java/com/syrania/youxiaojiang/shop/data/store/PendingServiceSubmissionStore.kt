/*
 * Keeps at most one unconfirmed service creation request per user, as Gson JSON under
 * "pending_<userId>" in the injected storage. prepare returns the stored record when it matches
 * the new body. With no stored record, it creates one with a fresh idempotency key and fingerprint
 * and writes it. A differing or invalid stored record yields null instead of being overwritten.
 * hasUnconfirmedSubmission counts any raw entry, even a malformed one, so unreadable data still
 * blocks. Removal is either by matching key or unconditional. The writing methods are synchronized
 * on the store.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context
import com.google.gson.Gson
import java.util.UUID

class PendingServiceSubmissionStore(
    private val storage: PendingServiceSubmissionStorage,
    private val newIdempotencyKey: () -> String
) {
    private val gson = Gson()

    /**
     * Production wiring uses preferences storage and random UUID strings as idempotency keys.
     */
    constructor(context: Context) : this(
        storage = SharedPreferencesServiceSubmissionStorage(context),
        newIdempotencyKey = { UUID.randomUUID().toString() }
    )

    /**
     * 读取当前账号的未确认提交。
     */
    fun load(userId: Long): PendingServiceSubmission? {
        if (userId <= 0) return null
        return storage.read(keyFor(userId))?.let { decodeValid(it, userId) }
        // malformed/未知 schema 不会 clear；它保持 block 态，避免误认可安全重试。
    }

    fun hasUnconfirmedSubmission(userId: Long): Boolean =
        userId > 0 && storage.read(keyFor(userId)) != null

    /**
     * 从已经通过 snapshot 校验的 UI body 创建或返回 durable pending。
     * 若同用户已有未确认提交，永远不能静默用旧 body/fingerprint 覆盖重试。
     */
    @Synchronized
    fun prepare(userId: Long, body: ServiceCreateRequestSnapshot): PendingServiceSubmission? {
        if (userId <= 0 || !serviceCreateRequestIsReplayable(body)) return null
        val key = keyFor(userId)
        val existing = storage.read(key)
        if (existing != null) {
            val decoded = decodeValid(existing, userId)
            // Null here means blocked: the stored entry is unreadable or describes a different
            // request.
            return decoded?.takeIf { pendingServiceMatchesRequest(it, userId, body) }
        }
        // The fingerprint is computed from the same body value that is persisted.
        val replaySafeBody = immutableServiceCreateRequest(body)
        val pending = PendingServiceSubmission(
            userId = userId,
            idempotencyKey = newIdempotencyKey(),
            requestFingerprint = serviceCreateRequestFingerprint(replaySafeBody),
            body = replaySafeBody
        )
        // A generated key outside the accepted pattern fails preparation rather than being stored.
        if (!pending.idempotencyKey.matches(REQUEST_ID_PATTERN)) return null
        // A failed write returns null, so callers never hold a record that was not persisted.
        return pending.takeIf { storage.write(key, gson.toJson(it)) }
    }

    fun hasUnconfirmedDifferentRequest(userId: Long, body: ServiceCreateRequestSnapshot): Boolean {
        if (userId <= 0 || !hasUnconfirmedSubmission(userId)) return false
        // An entry exists but fails validation, so it counts as a different request.
        val pending = load(userId) ?: return true
        return !pendingServiceMatchesRequest(pending, userId, body)
    }

    @Synchronized
    fun clearIfMatches(userId: Long, idempotencyKey: String): Boolean {
        if (userId <= 0) return false
        val key = keyFor(userId)
        val pending = storage.read(key)?.let {
            // Decoded without validation, so a parseable but invalid entry can still be cleared by
            // its key.
            runCatching { gson.fromJson(it, PendingServiceSubmission::class.java) }.getOrNull()
        }
        return if (pending?.idempotencyKey == idempotencyKey) {
            storage.remove(key)
        } else {
            false
        }
    }

    /**
     * 显式放弃只清除本机保存的未确认提交。
     */
    @Synchronized
    fun abandonLocally(userId: Long): Boolean {
        if (userId <= 0) return false
        return storage.remove(keyFor(userId))
    }

    private fun decodeValid(raw: String, userId: Long): PendingServiceSubmission? =
        runCatching {
            gson.fromJson(raw, PendingServiceSubmission::class.java)
                ?.takeIf { pendingServiceIsValid(it, userId) }
                ?.let { restored ->
                    // Gson 可能绕过 primary constructor；返回前换成 replay-safe 的 body 副本。
                    restored.copy(body = immutableServiceCreateRequest(restored.body))
                }
        }.getOrNull()

    private companion object {
        // A 36-character UUID string with hyphens fits this 8-to-96 pattern.
        val REQUEST_ID_PATTERN = Regex("[A-Za-z0-9._:-]{8,96}")
        fun keyFor(userId: Long): String = "pending_$userId"
    }
}
