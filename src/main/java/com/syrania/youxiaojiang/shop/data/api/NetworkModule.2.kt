package com.syrania.youxiaojiang.shop.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Retrofit/Gson untyped DTOs keep large integer fields exact as [Long]. */
internal fun apiGson(): Gson = GsonBuilder()
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .create()

/**
 * Expires only the exact observed authenticated session. A late 401 for a replaced
 * token must not clear the fresh login that is currently active.
 */
internal fun shouldExpireCustomerSession(
    responseSession: CustomerAccountSession,
    currentSession: CustomerAccountSession,
    httpCode: Int,
): Boolean =
    httpCode == 401 && responseSession.loggedIn && responseSession == currentSession

private const val TRUSTED_API_DOMAIN = "haishuohb.com"

/**
 * User-controlled API hosts may only target the trusted domain or one of its
 * subdomains over the standard HTTPS port without credentials, path, query, or fragment.
 */
fun normalizedTrustedApiBaseOrNull(raw: String?): String? {
    val candidate = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // toHttpUrlOrNull returns null for malformed input and for any scheme other than http or
    // https.
    val url = candidate.toHttpUrlOrNull() ?: return null
    val host = url.host.lowercase(Locale.ROOT)
    val isTrustedDomain =
        host == TRUSTED_API_DOMAIN || host.endsWith(".$TRUSTED_API_DOMAIN")
    return if (isTrustedDomain &&
        url.scheme == "https" &&
        url.port == 443 &&
        url.username.isEmpty() &&
        url.password.isEmpty() &&
        url.encodedPath == "/" &&
        url.query == null &&
        url.fragment == null
    ) {
        // The canonical form ends in "/", so relative paths such as api/v2/home resolve under this
        // host.
        url.toString()
    } else {
        null
    }
}
