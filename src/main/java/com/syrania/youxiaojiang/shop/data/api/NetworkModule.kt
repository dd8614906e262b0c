/*
 * Builds the one shared OkHttp client and Retrofit instance from which every API interface here is
 * created, and decides which server each request reaches. On the way out, a request passes through
 * host rewriting, then auth and device headers, then a 401 check that can clear the stored
 * session, then ApiUnwrapInterceptor and logging. The effective server comes from a runtime
 * override or ConfigStore keys. Each candidate is accepted only if normalizedTrustedApiBaseOrNull
 * approves it, and the choice is re-read on every request.
 */
package com.syrania.youxiaojiang.shop.data.api

import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

import com.syrania.youxiaojiang.shop.data.SessionExpiry
import com.syrania.youxiaojiang.shop.data.store.ConfigStore
import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import com.syrania.youxiaojiang.shop.data.store.InstallIdentityStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit is always built on apiBase. Other bases are applied per request by
 * hostOverrideInterceptor, so switching lines never rebuilds the client.
 */
object NetworkModule {
    const val BASE_URL = "https://api.shop.example/"
    const val WS_BASE = "wss://api.shop.example/"
    /**
     * Sent on every request as the X-Brand header by authInterceptor.
     */
    const val BRAND = "yxj"

    /**
     * The API base the client is built on: the JVM system property shop.apiBase points the app at
     * another server (a local stand-in); without it, BASE_URL.
     */
    val apiBase: String = System.getProperty("shop.apiBase") ?: BASE_URL

    /**
     * Written by setApiBaseOverrideForRuntime on any thread and read by interceptors on OkHttp
     * threads, so the write must be visible without locking; an empty string means no runtime
     * override.
     */
    @Volatile
    private var runtimeApiBaseOverride: String = ""

    private lateinit var appContext: Context

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /**
     * A blank base clears the override. An untrusted base throws before the assignment happens, so
     * the previous override stays in force.
     */
    fun setApiBaseOverrideForRuntime(base: String) {
        runtimeApiBaseOverride = if (base.isBlank()) {
            ""
        } else {
            normalizedTrustedApiBaseOrNull(base)
                ?: throw IllegalArgumentException("服务线路不是受控安全地址")
        }
    }

    fun currentApiBase(): String {
        val value = currentApiBaseOverride()
        return if (value.isBlank()) apiBase else value
    }

    fun currentWsBase(): String {
        val base = currentApiBaseOverride().ifBlank { apiBase }
        return base.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
            .plus("/")
    }

    /**
     * Precedence is the runtime override, then the ConfigStore keys apiBase, app.apiBase and
     * apiBaseOverride. Blank or untrusted values fail normalization and are skipped, so a bad
     * earlier entry falls through to a later one; if none passes, the result is "".
     */
    private fun currentApiBaseOverride(): String {
        return sequenceOf(
            runtimeApiBaseOverride,
            ConfigStore.get("apiBase", ""),
            ConfigStore.get("app.apiBase", ""),
            ConfigStore.get("apiBaseOverride", "")
        ).mapNotNull(::normalizedTrustedApiBaseOrNull).firstOrNull().orEmpty()
    }

    private val authInterceptor = Interceptor { chain ->
        val tokenAtSnapshot = TokenStore.captureRequestSession()
        val req = chain.request()
        val original = req.header("Authorization")
        val requestToken = tokenAtSnapshot.bearerToken
        val expected = requestToken?.let { "Bearer $it" }

        val builder = req.newBuilder()

        // For requests matched by isCustomerPhoneAuthRequest, the token is stripped and the tag is
        // null, so a 401 from them never clears the session.
        if (isCustomerPhoneAuthRequest(req.method, req.url.encodedPath)) {
            builder.removeHeader("Authorization")
            builder.tag(CustomerAccountSession::class.java, null)
        } else when {
            original == null -> {
                if (expected != null) builder.header("Authorization", expected)
                builder.tag(CustomerAccountSession::class.java, tokenAtSnapshot.account)
            }
            // A caller-set header equal to the current token is treated like an injected one. Any
            // other caller-set header gets a null tag, so its 401 cannot log the customer out.
            original == expected -> {
                builder.tag(CustomerAccountSession::class.java, tokenAtSnapshot.account)
            }
            else -> {
                builder.tag(CustomerAccountSession::class.java, null)
            }
        }

        builder.header("X-Brand", BRAND)
        builder.header("X-Client", "android-shop")
        val deviceHeaders = mobileDeviceHeaders(
            deviceId = InstallIdentityStore.getOrCreate(),
            deviceName = "YXJ Customer Android",
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = "Android ${Build.VERSION.RELEASE}",
            appVersion = "2.0.0.46"
        )
        // header() replaces any existing value, so these device headers override whatever the
        // caller set.
        deviceHeaders.forEach { (name, value) -> builder.header(name, value) }
        chain.proceed(builder.build())
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * Only scheme, host and port are swapped; the path and query built against apiBase are kept.
     * This works because trusted bases always have the path "/".
     */
    private val hostOverrideInterceptor = Interceptor { chain ->
        val base = currentApiBaseOverride()
        val originalRequest = chain.request()
        if (base.isBlank()) {
            chain.proceed(originalRequest)
        } else {
            val normalizedBase = if (base.endsWith("/")) base else "$base/"
            val target = normalizedBase.toHttpUrlOrNull()
            if (target == null) {
                chain.proceed(originalRequest)
            } else {
                val originalUrl = originalRequest.url
                val builder = originalUrl.newBuilder()
                    .scheme(target.scheme)
                    .host(target.host)
                    .port(target.port)
                val newUrl = builder.build()
                val newRequest = originalRequest.newBuilder().url(newUrl).build()
                chain.proceed(newRequest)
            }
        }
    }

    private val authExpiredInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        // The tag is the one authInterceptor attached further up the chain; it is null when that
        // interceptor chose not to bind the request to a session.
        val requestSession = response.request.tag(CustomerAccountSession::class.java)
        if (
            requestSession != null &&
            shouldExpireCustomerSession(requestSession, TokenStore.captureSession(), response.code)
        ) {
            // clearIfMatches returns non-null only when it actually cleared the matching session,
            // and only then is SessionExpiry triggered.
            TokenStore.clearIfMatches(requestSession)?.let(SessionExpiry::trigger)
        }
        response
    }

    val okHttp: OkHttpClient by lazy {
        // Interceptors run in the order added, so the host is rewritten before auth headers are
        // set, and responses pass back through them in reverse.
        OkHttpClient.Builder()
            .addInterceptor(hostOverrideInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(authExpiredInterceptor)
            .addInterceptor(ApiUnwrapInterceptor())
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(apiBase)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(apiGson()))
            .build()
    }

    // APIs
    val shopApi: ShopApi by lazy { retrofit.create(ShopApi::class.java) }
    val authApi: AuthApi by lazy { retrofit.create(AuthApi::class.java) }
    val customerPhoneAuthApi: CustomerPhoneAuthApi by lazy { retrofit.create(CustomerPhoneAuthApi::class.java) }
    val orderApi: OrderApi by lazy { retrofit.create(OrderApi::class.java) }
    val afterSaleApi: CustomerAfterSaleApi by lazy { retrofit.create(CustomerAfterSaleApi::class.java) }
    val chatApi: ChatApi by lazy { retrofit.create(ChatApi::class.java) }
    val trackApi: TrackApi by lazy { retrofit.create(TrackApi::class.java) }
    val yxjP1Api: YxjP1Api by lazy { retrofit.create(YxjP1Api::class.java) }
    val yxjP2Api: YxjP2Api by lazy { retrofit.create(YxjP2Api::class.java) }
    val yxjP3Api: YxjP3Api by lazy { retrofit.create(YxjP3Api::class.java) }
    val publicApi: PublicApi by lazy { retrofit.create(PublicApi::class.java) }
    val uploadApi: UploadApi by lazy { retrofit.create(UploadApi::class.java) }
    val serviceApi: ServiceApi by lazy { retrofit.create(ServiceApi::class.java) }
    val mobileAppApi: MobileAppApi by lazy { retrofit.create(MobileAppApi::class.java) }
    val bucketApi: BucketRecycleApi by lazy { retrofit.create(BucketRecycleApi::class.java) }
}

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

/**
 * Compared against the lowercased host, either exactly or as a dot-prefixed suffix.
 */
private const val TRUSTED_API_DOMAIN = "haishuohb.com"

/**
 * User-controlled API hosts may only target the trusted domain or one of its
 * subdomains over the standard HTTPS port without credentials, path, query, or fragment.
 */
fun normalizedTrustedApiBaseOrNull(raw: String?): String? {
    val candidate = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val url = candidate.toHttpUrlOrNull() ?: return null
    val host = url.host.lowercase(Locale.ROOT)
    // The required leading dot rejects hosts that merely end in the same letters, such as "x"
    // directly followed by the domain, while any real subdomain is accepted.
    val isTrustedDomain =
        host == TRUSTED_API_DOMAIN || host.endsWith(".$TRUSTED_API_DOMAIN")
    // A port such as 8443, a path such as "/v1", any userinfo, or even an empty query "?" causes
    // rejection, so only a bare HTTPS origin is accepted.
    return if (isTrustedDomain &&
        url.scheme == "https" &&
        url.port == 443 &&
        url.username.isEmpty() &&
        url.password.isEmpty() &&
        url.encodedPath == "/" &&
        url.query == null &&
        url.fragment == null
    ) {
        url.toString()
    } else {
        null
    }
}
