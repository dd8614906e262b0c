/*
 * Keeps the customer login session in private SharedPreferences, with the token, uid and a stored
 * generation read and written under one lock. Each identity write also stores the next generation
 * from CustomerSessionGenerationPolicy, so callers can capture a CustomerAccountSession and later
 * check or clear it only if it still matches. In-memory login-attempt numbers let a late login
 * response be dropped after a cancel or logout. Tokens being logged out are kept as pending
 * records that survive every clear until removePendingLogout drops them or a re-login with the
 * same token does. init must run before any other member.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

object TokenStore {
    private const val PREF = "yxj_shop_pref"
    private const val K_TOKEN = "token"
    private const val K_UID = "uid"
    private const val K_WORK_NO = "work_no"
    private const val K_PHONE = "phone"
    private const val K_NICKNAME = "nickname"
    private const val K_AVATAR = "avatar"
    private const val K_SESSION_GENERATION = "session_generation"
    private const val K_PENDING_LOGOUTS = "pending_session_logouts"
    /**
     * Guards the session keys and both attempt counters; every helper named "Unlocked" assumes the
     * caller already holds it.
     */
    private val lock = Any()
    /**
     * Latest attempt number from the policy; held only in memory, so it starts again at 0 in each
     * process.
     */
    private var loginAttemptGeneration = 0L
    private var activeLoginAttempt = 0L

    private lateinit var sp: SharedPreferences
    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /**
     * Reading can rewrite storage: if the stored values fail the type check, storedSessionUnlocked
     * wipes them first and this returns null.
     */
    fun getToken(): String? = synchronized(lock) { storedSessionUnlocked().token }
    fun setToken(v: String?) = synchronized(lock) {
        // Even a token-only change writes the policy's next generation in the same commit as the
        // token.
        val generation = CustomerSessionGenerationPolicy.next(generationUnlocked())
        // commit is synchronous; a failed write throws IllegalStateException rather than passing
        // silently.
        check(
            sp.edit()
                .putString(K_TOKEN, v)
                .putLong(K_SESSION_GENERATION, generation)
                .commit()
        ) { "登录状态保存失败" }
    }

    fun getUid(): Long = synchronized(lock) { storedSessionUnlocked().ownerUid }
    fun setUid(v: Long) = synchronized(lock) {
        val generation = CustomerSessionGenerationPolicy.next(generationUnlocked())
        check(
            sp.edit()
                .putLong(K_UID, v)
                .putLong(K_SESSION_GENERATION, generation)
                .commit()
        ) { "登录状态保存失败" }
    }

    /**
     * The profile fields below bypass the lock and the generation and write with apply, which is
     * asynchronous; none of them is part of CustomerAccountSession, so changing them does not
     * affect matches.
     */
    var phone: String?
        get() = sp.getString(K_PHONE, null)
        set(v) { sp.edit().putString(K_PHONE, v).apply() }

    fun getWorkNo(): String? = sp.getString(K_WORK_NO, null)

    var nickname: String?
        get() = sp.getString(K_NICKNAME, null)
        set(v) { sp.edit().putString(K_NICKNAME, v).apply() }

    fun getAvatar(): String? = sp.getString(K_AVATAR, null)
    fun setAvatar(v: String?) { sp.edit().putString(K_AVATAR, v).apply() }

    /**
     * True only when the token is non-blank and the uid is above 0.
     */
    fun isLoggedIn(): Boolean = captureSession().loggedIn

    // 一次性写入登录信息
    fun saveLogin(
        token: String,
        uid: Long,
        workNo: String?,
        phone: String?,
        nickname: String?,
        avatar: String?
    ) {
        // Both checks throw IllegalArgumentException before the lock is taken or storage is
        // touched.
        require(token.isNotBlank()) { "登录令牌不能为空" }
        require(uid > 0) { "登录用户编号无效" }
        synchronized(lock) {
            val generation = CustomerSessionGenerationPolicy.next(generationUnlocked())
            val tokenFingerprint = token.fingerprint()
            // Drops every pending logout for the same token, so logging in again with a token
            // still queued for revocation does not get it revoked later.
            val pendingLogouts = pendingLogoutsUnlocked()
                .filterNot { it.tokenFingerprint == tokenFingerprint }
                .mapTo(mutableSetOf()) { it.encoded() }
            // All fields, the generation and the pending set go into one commit; a blank or
            // whitespace work number becomes null, which removes the key.
            check(
                sp.edit()
                    .putString(K_TOKEN, token)
                    .putLong(K_UID, uid)
                    .putString(K_WORK_NO, workNo?.trim()?.takeIf { it.isNotBlank() })
                    .putString(K_PHONE, phone)
                    .putString(K_NICKNAME, nickname)
                    .putString(K_AVATAR, avatar)
                    .putLong(K_SESSION_GENERATION, generation)
                    .putStringSet(K_PENDING_LOGOUTS, pendingLogouts)
                    .commit()
            ) { "登录状态保存失败" }
        }
    }

    /**
     * The new number becomes both the latest and the active attempt; pass it to saveLoginIfCurrent
     * and finishLoginAttempt.
     */
    fun beginLoginAttempt(): Long = synchronized(lock) {
        val attempt = CustomerLoginAttemptPolicy.next(loginAttemptGeneration)
        loginAttemptGeneration = attempt
        activeLoginAttempt = attempt
        attempt
    }

    fun isLoginAttemptCurrent(attempt: Long): Boolean = synchronized(lock) {
        CustomerLoginAttemptPolicy.isCurrent(loginAttemptGeneration, attempt)
    }

    fun cancelLoginAttempts() = synchronized(lock) {
        // Moving the counter on makes numbers handed out earlier fail isLoginAttemptCurrent.
        loginAttemptGeneration = CustomerLoginAttemptPolicy.next(loginAttemptGeneration)
        activeLoginAttempt = 0L
    }

    fun finishLoginAttempt(attempt: Long) = synchronized(lock) {
        // Only the still-active attempt clears the flag, so a late finish of an older attempt
        // leaves a newer one active.
        if (activeLoginAttempt == attempt) activeLoginAttempt = 0L
    }

    internal fun hasActiveLoginAttempt(): Boolean = synchronized(lock) {
        activeLoginAttempt > 0L
    }

    fun saveLoginIfCurrent(
        attempt: Long,
        token: String,
        uid: Long,
        workNo: String?,
        phone: String?,
        nickname: String?,
        avatar: String?
    ): Boolean = synchronized(lock) {
        // The check and the save run under one lock, so a cancel or logout cannot slip in between;
        // saveLogin locks again, which works because synchronized is reentrant.
        if (!CustomerLoginAttemptPolicy.isCurrent(loginAttemptGeneration, attempt)) {
            return@synchronized false
        }
        saveLogin(token, uid, workNo, phone, nickname, avatar)
        true
    }

    fun clear() {
        synchronized(lock) { clearUnlocked() }
    }

    fun captureSession(): CustomerAccountSession = synchronized(lock) {
        captureSessionUnlocked()
    }

    internal fun captureRequestSession(): CustomerAuthenticatedRequest = synchronized(lock) {
        val stored = storedSessionUnlocked()
        val session = stored.toAccountSession()
        // The token is exposed only for a logged-in session; a token with uid 0 yields no bearer
        // token.
        CustomerAuthenticatedRequest(
            bearerToken = stored.token?.takeIf { session.loggedIn },
            account = session
        )
    }

    fun matches(expected: CustomerAccountSession): Boolean = synchronized(lock) {
        captureSessionUnlocked() == expected
    }

    // 仅当预期会话已登录且与当前会话完全一致时清理，返回清理后的会话。
    fun clearIfMatches(expected: CustomerAccountSession): CustomerAccountSession? = synchronized(lock) {
        // A logged-out expected session never clears, and any difference from a fresh capture
        // returns null without writing.
        if (!expected.loggedIn || captureSessionUnlocked() != expected) return@synchronized null
        clearUnlocked()
    }

    // 在会话锁内记录待撤销的旧 Token 与代际，并在会话仍一致时清理本地身份。
    internal fun persistPendingLogoutAndClear(request: CustomerAuthenticatedRequest): CustomerLogoutPreparation = synchronized(lock) {
        // A blank token, or one whose fingerprint differs from the captured account, returns
        // all-false and changes nothing.
        val token = request.bearerToken?.takeIf { it.isNotBlank() }
            ?: return@synchronized CustomerLogoutPreparation(false, false, false, false)
        if (token.fingerprint() != request.account.tokenFingerprint) {
            return@synchronized CustomerLogoutPreparation(false, false, false, false)
        }
        // 同一令牌已进入新的会话代际时，不记录也不清理。
        val currentSession = captureSessionUnlocked()
        // Example: captured at generation 5, but the current session holds the same token at
        // generation 6; the token now belongs to a newer session, so nothing is recorded or
        // cleared.
        if (
            currentSession.loggedIn &&
            currentSession.tokenFingerprint == request.account.tokenFingerprint &&
            currentSession.generation != request.account.generation
        ) {
            return@synchronized CustomerLogoutPreparation(
                localLogoutCommitted = false,
                currentSessionLoggedOut = false,
                pendingRecorded = false,
                releaseLocalResources = false
            )
        }
        val pending = CustomerPendingLogout(
            token = token,
            tokenFingerprint = request.account.tokenFingerprint,
            sessionGeneration = request.account.generation
        )
        val updated = (pendingLogoutsUnlocked() + pending)
            .mapTo(mutableSetOf()) { it.encoded() }
        // 仅当当前会话正是发起注销的会话时才清理本地身份。
        val currentSessionMatches = currentSession == request.account && currentSession.loggedIn
        // The identity counts as released when nobody is logged in or the logged-in session is
        // exactly the captured one; a different logged-in session keeps its identity.
        val currentFlowStillOwnsIdentity = !currentSession.loggedIn || currentSessionMatches
        // On a match, login attempts are invalidated and a new generation is taken, as
        // clearUnlocked does.
        val nextGeneration = if (currentSessionMatches) {
            loginAttemptGeneration = CustomerLoginAttemptPolicy.next(loginAttemptGeneration)
            activeLoginAttempt = 0L
            CustomerSessionGenerationPolicy.next(currentSession.generation)
        } else {
            currentSession.generation
        }
        if (currentSessionMatches) {
            // 先在一次 commit 中写入待撤销记录并清理身份，再清理角标。
            check(
                sp.edit()
                    .clear()
                    .putStringSet(K_PENDING_LOGOUTS, updated)
                    .putLong(K_SESSION_GENERATION, nextGeneration)
                    .commit()
            ) { "登录状态清理失败" }
            // Badges are cleared only after the commit succeeded; a failed commit throws first.
            UnreadBadge.clear()
            CartBadge.clear()
        } else {
            // Nobody is logged in or another session owns the identity, so only the pending record
            // is added and the generation stays.
            check(
                sp.edit()
                    .putStringSet(K_PENDING_LOGOUTS, updated)
                    .commit()
            ) { "待撤销会话保存失败" }
        }
        // Example: current session logged out gives localLogoutCommitted false but
        // currentSessionLoggedOut and releaseLocalResources true, since no identity is left to
        // protect.
        CustomerLogoutPreparation(
            localLogoutCommitted = currentSessionMatches,
            currentSessionLoggedOut = currentFlowStillOwnsIdentity,
            pendingRecorded = true,
            releaseLocalResources = currentFlowStillOwnsIdentity
        )
    }

    internal fun pendingLogouts(): List<CustomerPendingLogout> = synchronized(lock) {
        pendingLogoutsUnlocked()
    }

    // 待撤销记录已不存在时为 GONE；当前会话仍持有同一令牌时保留，否则可撤销。
    internal fun pendingLogoutDisposition(pending: CustomerPendingLogout): PendingLogoutDisposition = synchronized(lock) {
        // A record already removed by another caller yields GONE, so it is not revoked twice.
        if (!pendingLogoutsUnlocked().contains(pending)) {
            return@synchronized PendingLogoutDisposition.GONE
        }
        val current = captureSessionUnlocked()
        // A pending token that is again the live session token, after a re-login, must not be
        // revoked.
        if (current.loggedIn && current.tokenFingerprint == pending.tokenFingerprint) {
            PendingLogoutDisposition.PROTECT_CURRENT_TOKEN
        } else {
            PendingLogoutDisposition.REVOKE
        }
    }

    internal fun removePendingLogout(pending: CustomerPendingLogout): Boolean = synchronized(lock) {
        val current = pendingLogoutsUnlocked()
        // Returns false when the record is already gone, so storage is not rewritten.
        if (pending !in current) return@synchronized false
        val updated = (current - pending).mapTo(mutableSetOf()) { it.encoded() }
        check(sp.edit().putStringSet(K_PENDING_LOGOUTS, updated).commit()) { "待撤销会话更新失败" }
        true
    }

    private fun clearUnlocked(): CustomerAccountSession {
        // Invalidates login attempts first so a login still in flight fails its current-attempt
        // check afterwards.
        loginAttemptGeneration = CustomerLoginAttemptPolicy.next(loginAttemptGeneration)
        activeLoginAttempt = 0L
        val generation = CustomerSessionGenerationPolicy.next(generationUnlocked())
        // 清理身份时保留待撤销记录，以便之后继续补发撤销请求。
        val pendingLogouts = pendingLogoutsUnlocked()
            .mapTo(mutableSetOf()) { it.encoded() }
        // clear removes every key, profile fields included; the pending set and new generation are
        // written back in the same commit.
        check(
            sp.edit()
                .clear()
                .putStringSet(K_PENDING_LOGOUTS, pendingLogouts)
                .putLong(K_SESSION_GENERATION, generation)
                .commit()
        ) { "登录状态清理失败" }
        UnreadBadge.clear()
        CartBadge.clear()
        // The returned empty session carries the new generation and an empty fingerprint for later
        // comparisons.
        return CustomerAccountSession(
            ownerUid = 0L,
            generation = generation,
            tokenFingerprint = "",
            loggedIn = false
        )
    }

    private fun captureSessionUnlocked(): CustomerAccountSession {
        return storedSessionUnlocked().toAccountSession()
    }

    private fun storedSessionUnlocked(): CustomerStoredSession {
        val decoded = CustomerStoredSessionPolicy.decode(sp.all)
        // When decoding reports wrong value types, the stored state is treated as corrupt and
        // reset below.
        if (decoded.validTypes) return decoded

        // The next generation is still taken from the decoded value, so the reset writes a new
        // generation like any other clear.
        val generation = CustomerSessionGenerationPolicy.next(decoded.generation)
        val pendingLogouts = pendingLogoutsUnlocked()
            .mapTo(mutableSetOf()) { it.encoded() }
        check(
            sp.edit()
                .clear()
                .putStringSet(K_PENDING_LOGOUTS, pendingLogouts)
                .putLong(K_SESSION_GENERATION, generation)
                .commit()
        ) { "损坏的登录状态清理失败" }
        UnreadBadge.clear()
        CartBadge.clear()
        // 损坏的状态已清理，返回空会话。
        return CustomerStoredSession(
            token = null,
            ownerUid = 0L,
            generation = generation,
            validTypes = true
        )
    }

    /**
     * The fingerprint of a null or blank token is the empty string.
     */
    private fun CustomerStoredSession.toAccountSession(): CustomerAccountSession =
        CustomerAccountSession(
            ownerUid = ownerUid,
            generation = generation,
            tokenFingerprint = token.fingerprint(),
            loggedIn = !token.isNullOrBlank() && ownerUid > 0L
        )

    private fun generationUnlocked(): Long = storedSessionUnlocked().generation

    private fun pendingLogoutsUnlocked(): List<CustomerPendingLogout> {
        // A missing key or a non-set value gives an empty list; entries that are not strings or
        // fail to decode are skipped, and distinct drops duplicates.
        val encodedItems = sp.all[K_PENDING_LOGOUTS] as? Set<*>
        return encodedItems.orEmpty()
            .mapNotNull { item -> (item as? String)?.decodePendingLogout() }
            .distinct()
    }

    /**
     * Stores the generation plus the token's UTF-8 bytes in lowercase hex, e.g. generation 3 and
     * token "ab" become "3|6162", so the token can never contain the separator.
     */
    private fun CustomerPendingLogout.encoded(): String =
        "$sessionGeneration|${token.encodeToByteArray().toHex()}"

    private fun String.decodePendingLogout(): CustomerPendingLogout? {
        val generationText = substringBefore('|')
        // A missing, non-numeric or negative generation rejects the whole entry.
        val generation = generationText.toLongOrNull()?.takeIf { it >= 0L } ?: return null
        // A missing separator gives an empty hex string, which decodes to a blank token and is
        // rejected.
        val decodedToken = substringAfter('|', "")
            .hexToByteArrayOrNull()
            ?.decodeToString()
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return CustomerPendingLogout(
            token = decodedToken,
            tokenFingerprint = decodedToken.fingerprint(),
            sessionGeneration = generation
        )
    }

    /**
     * Masking with 0xff turns negative bytes into 0..255, so each byte prints as exactly two
     * digits.
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { byte -> byte.toInt().and(0xff).toString(16).padStart(2, '0') }

    private fun String.hexToByteArrayOrNull(): ByteArray? {
        // Odd length or any non-hex character gives null; each pair of characters then becomes one
        // byte.
        if (length % 2 != 0 || any { it.digitToIntOrNull(16) == null }) return null
        return ByteArray(length / 2) { index -> substring(index * 2, index * 2 + 2).toInt(16).toByte() }
    }

    private fun String?.fingerprint(): String {
        if (isNullOrBlank()) return ""
        // Lowercase hex SHA-256 of the UTF-8 token, 64 characters, so sessions compare tokens
        // without holding them.
        val digest = MessageDigest.getInstance("SHA-256").digest(encodeToByteArray())
        return digest.joinToString(separator = "") { byte ->
            byte.toInt().and(0xff).toString(16).padStart(2, '0')
        }
    }
}
