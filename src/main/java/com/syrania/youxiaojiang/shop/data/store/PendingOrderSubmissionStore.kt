/*
 * Keeps one pending order submission per user as Gson JSON in private preferences under
 * "pending_<userId>". load falls back to a single legacy entry shared by every user. It accepts a
 * record only when it belongs to the requested user and passes the format checks. A valid legacy
 * record is then moved to the per-user key. save applies the same checks before a synchronous
 * commit. clearIfMatches goes through load, so only an entry that passes those checks and carries
 * the given key is removed.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission

class PendingOrderSubmissionStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "yxj_pending_order_submission",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()

    fun load(userId: Long): PendingOrderSubmission? {
        if (userId <= 0) return null
        val key = keyFor(userId)
        // The legacy entry is read only when the user has no per-user entry.
        val raw = preferences.getString(key, null)
            ?: preferences.getString(KEY_LEGACY_PENDING, null)
            ?: return null
        // The checks run inside the guard too: Gson leaves a missing field null despite its type.
        val parsed = runCatching {
            // Idempotency key: 8 to 96 characters from letters, digits and ". _ : -"; revision:
            // exactly 64 lowercase hex characters.
            gson.fromJson(raw, PendingOrderSubmission::class.java)?.takeIf { it.userId == userId && it.idempotencyKey.matches(Regex("[A-Za-z0-9._:-]{8,96}")) &&
                it.quoteRevision.matches(Regex("[0-9a-f]{64}")) &&
                it.quoteToken.isNotBlank()
            }
        }.getOrNull()
        // The per-user key is absent here only when the value came from the legacy entry, which is
        // removed in the same commit.
        if (parsed != null && !preferences.contains(key)) {
            preferences.edit()
                .putString(key, gson.toJson(parsed))
                .remove(KEY_LEGACY_PENDING)
                .commit()
        }
        return parsed
    }

    fun save(pending: PendingOrderSubmission): Boolean {
        // These are the same rules load enforces, so anything saved can be read back.
        if (pending.userId <= 0 || !pending.idempotencyKey.matches(Regex("[A-Za-z0-9._:-]{8,96}")) ||
            !pending.quoteRevision.matches(Regex("[0-9a-f]{64}")) ||
            pending.quoteToken.isBlank()
        ) return false
        return preferences.edit()
            .putString(keyFor(pending.userId), gson.toJson(pending))
            .commit()
    }

    fun clearIfMatches(userId: Long, idempotencyKey: String) {
        // An invalid entry or a different key leaves the stored entry in place.
        if (load(userId)?.idempotencyKey == idempotencyKey) {
            preferences.edit().remove(keyFor(userId)).commit()
        }
    }

    private companion object {
        const val KEY_LEGACY_PENDING = "pending"
        fun keyFor(userId: Long): String = "pending_$userId"
    }
}
