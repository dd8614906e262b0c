package com.syrania.youxiaojiang.shop.data.api

import java.net.URI
import retrofit2.http.GET

/** 公开配置。 */
interface PublicApi {
    @GET("api/v2/client/config")
    suspend fun clientConfig(): Map<String, @JvmSuppressWildcards String>

    @GET("api/v2/public/website/yxj/configs")
    suspend fun yxjConfigs(): Map<String, @JvmSuppressWildcards String>
}

/** Accepts only absolute HTTPS URLs with a host, without userinfo or control
 *  characters, of at most 2048 characters. */
fun validatedPublicHttpsUrl(raw: String?): String? {
    val value = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2048 } ?: return null
    // Checked on the raw string before parsing.
    if (value.any { it.code < 0x20 || it.code == 0x7F }) return null
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    // Returns the trimmed input as given, not a normalized URI.
    return value.takeIf {
        "https".equals(uri.scheme, ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null
    }
}
