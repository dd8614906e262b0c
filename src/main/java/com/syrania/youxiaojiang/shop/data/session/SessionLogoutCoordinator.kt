/*
 * Finishes a customer logout locally and revokes leftover tokens remotely. completeCustomerLogout
 * runs the caller's clear step first, then releases resources or schedules a retry only as the
 * returned preparation asks. Retries and serializeCustomerLogin share one mutex, so a retry pass
 * never overlaps a login block. Each pass walks TokenStore's pending entries and returns counts in
 * a report.
 */
package com.syrania.youxiaojiang.shop.data.session

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.CustomerLogoutPreparation
import com.syrania.youxiaojiang.shop.data.store.PendingLogoutDisposition
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * The mutex is not reentrant, so starting a retry pass from inside a serialized login block would
 * suspend forever.
 */
private val customerSessionLifecycleMutex = Mutex()
/**
 * SupervisorJob keeps one failed background retry from cancelling later launches.
 */
private val customerLogoutScope = CoroutineScope(
    SupervisorJob() + Dispatchers.IO
)

suspend fun <T> serializeCustomerLogin(block: suspend () -> T): T =
    customerSessionLifecycleMutex.withLock { block() }

fun completeCustomerLogout(
    persistAndClearLocal: () -> CustomerLogoutPreparation,
    releaseLocalResources: () -> Unit,
    scheduleRemoteRetry: () -> Unit
): CustomerLogoutPreparation {
    // Local state is cleared before either callback, so an exception from them still leaves it
    // cleared.
    val preparation = persistAndClearLocal()
    if (preparation.releaseLocalResources) {
        releaseLocalResources()
    }
    if (preparation.pendingRecorded) {
        scheduleRemoteRetry()
    }
    return preparation
}

fun retryPendingCustomerLogoutsInBackground() {
    // The report is discarded here.
    customerLogoutScope.launch {
        retryPendingCustomerLogouts { token ->
            NetworkModule.authApi.logout("Bearer $token")
        }
    }
}

suspend fun retryPendingCustomerLogouts(
    timeoutMillis: Long = 3_000,
    remoteLogout: suspend (String) -> Unit
): CustomerLogoutRetryReport {
    // A zero or negative timeout throws before the lock is taken.
    require(timeoutMillis > 0)
    return customerSessionLifecycleMutex.withLock {
        // A login in progress may reuse a pending token, so retries wait until it finishes.
        if (TokenStore.hasActiveLoginAttempt()) {
            return@withLock CustomerLogoutRetryReport(
                attempted = 0,
                revoked = 0,
                protectedSameToken = 0,
                failed = 0,
                deferredForLogin = true
            )
        }
        var attempted = 0
        var revoked = 0
        var protected = 0
        var failed = 0
        TokenStore.pendingLogouts().forEach { pending ->
            when (
                TokenStore.pendingLogoutDisposition(pending)
            ) {
                PendingLogoutDisposition.REVOKE -> {
                    attempted++
                    try {
                        withTimeout(timeoutMillis) {
                            remoteLogout(pending.token)
                        }
                        // If removal returns false, the entry counts as attempted but neither
                        // revoked nor failed.
                        if (TokenStore.removePendingLogout(pending)) {
                            revoked++
                        }
                    } catch (_: TimeoutCancellationException) {
                        // A timed-out or failed entry stays stored for the next pass.
                        failed++
                    } catch (_: Exception) {
                        failed++
                    }
                }
                PendingLogoutDisposition.PROTECT_CURRENT_TOKEN -> {
                    // The entry is dropped without calling remoteLogout and not counted as
                    // attempted.
                    TokenStore.removePendingLogout(pending)
                    protected++
                }
                else -> Unit
            }
        }
        // Example: one entry revoked, one timed out and one protected gives attempted 2, revoked
        // 1, failed 1, protectedSameToken 1.
        CustomerLogoutRetryReport(
            attempted = attempted,
            revoked = revoked,
            protectedSameToken = protected,
            failed = failed,
            deferredForLogin = false
        )
    }
}
