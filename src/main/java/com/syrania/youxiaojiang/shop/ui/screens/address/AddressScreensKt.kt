package com.syrania.youxiaojiang.shop.ui.screens.address

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

// Location checks used by the address screens to find a usable service position.

private const val MaxServiceLocationFixAgeMillis = 2 * 60 * 1000L

private const val MaxServiceLocationAccuracyMeters = 100f

private const val ServiceLocationFixTimeoutMillis = 15_000L

/** Coordinates must be finite, within range and not both zero. */
fun hasServiceLocation(latitude: Double?, longitude: Double?): Boolean =
    latitude != null &&
        longitude != null &&
        !latitude.isNaN() &&
        !longitude.isNaN() &&
        !latitude.isInfinite() &&
        !longitude.isInfinite() &&
        latitude in -90.0..90.0 &&
        longitude in -180.0..180.0 &&
        !(latitude == 0.0 && longitude == 0.0)

/** Uses the best fresh cached fix if there is one; otherwise waits a limited time for a new fix. */
private suspend fun locateAddressPosition(ctx: Context): Location? {
    val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: return null
    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    )
    val enabledProviders = providers.filter { provider ->
        runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
    }
    // Among fresh accurate cached fixes, pick the smallest accuracy radius.
    val cachedFix = enabledProviders
        .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        .filter { location -> isFreshAccurateServiceLocation(location) }
        .minByOrNull { it.accuracy }
        ?.takeIf {
            (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000L in
                0..MaxServiceLocationFixAgeMillis
        }
    if (cachedFix != null) return cachedFix

    // With no enabled provider, nothing could deliver a fix, so skip waiting.
    if (enabledProviders.isEmpty()) return null
    return withTimeoutOrNull(ServiceLocationFixTimeoutMillis) {
        suspendCancellableCoroutine<Location?> { continuation ->
            lateinit var listener: LocationListener
            listener = LocationListener { location ->
                if (isAccurateServiceLocation(location) && continuation.isActive) {
                    // The isActive check means only the first accurate fix resumes, and later
                    // callbacks do nothing. The listener removes itself through the lateinit
                    // reference.
                    @Suppress("DEPRECATION")
                    runCatching { manager.removeUpdates(listener) }
                    continuation.resume(location)
                }
            }
            // On timeout or caller cancellation, updates are removed so the listener does not stay
            // registered.
            continuation.invokeOnCancellation {
                @Suppress("DEPRECATION")
                runCatching { manager.removeUpdates(listener) }
            }
            var requested = false
            enabledProviders.forEach { provider ->
                runCatching {
                    @Suppress("DEPRECATION")
                    manager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper(),
                    )
                    requested = true
                }
            }
            // If every provider refused the request, for example by throwing, resume with null at
            // once instead of waiting out the full timeout.
            if (!requested && continuation.isActive) continuation.resume(null)
        }
    }
}

fun isAccurateServiceLocation(location: Location): Boolean =
    isAcceptableServiceLocationFix(
        latitude = location.latitude,
        longitude = location.longitude,
        hasAccuracy = location.hasAccuracy(),
        accuracyMeters = location.accuracy,
    )

fun isFreshAccurateServiceLocation(
    location: Location,
    nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos(),
): Boolean =
    isAccurateServiceLocation(location) &&
        location.elapsedRealtimeNanos > 0 &&
        isFreshServiceLocationTimestamp(location.elapsedRealtimeNanos, nowElapsedRealtimeNanos)

fun isFreshServiceLocationTimestamp(capturedNanos: Long, nowNanos: Long): Boolean {
    // Zero or negative timestamps count as unknown and are never fresh.
    if (capturedNanos <= 0L || nowNanos <= 0L) return false
    // Example: captured 1_000_000_000 ns, now 121_000_000_000 ns gives 120000 ms, which is still
    // fresh because the bound is inclusive. A capture time after now gives a negative age and is
    // rejected.
    val ageMillis = (nowNanos - capturedNanos) / 1_000_000L
    return ageMillis in 0..MaxServiceLocationFixAgeMillis
}

fun isAcceptableServiceLocationFix(
    latitude: Double,
    longitude: Double,
    hasAccuracy: Boolean,
    accuracyMeters: Float,
): Boolean =
    hasServiceLocation(latitude, longitude) &&
        hasAccuracy &&
        accuracyMeters > 0f &&
        accuracyMeters <= MaxServiceLocationAccuracyMeters
