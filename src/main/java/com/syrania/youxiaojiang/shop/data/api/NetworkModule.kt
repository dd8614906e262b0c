package com.syrania.youxiaojiang.shop.data.api

import android.content.Context
import android.os.Build

import com.syrania.youxiaojiang.shop.data.SessionExpiry
import com.syrania.youxiaojiang.shop.data.store.ConfigStore
import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import com.syrania.youxiaojiang.shop.data.store.InstallIdentityStore
import com.syrania.youxiaojiang.shop.data.store.TokenStore

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit is always built on BASE_URL. Other bases are applied per request by
 * hostOverrideInterceptor, so switching lines never rebuilds the client.
 */
object NetworkModule {
    const val BASE_URL = "https://api.shop.example/"
    const val WS_BASE = "wss://api.shop.example/"
    const val BRAND = "yxj"

    /**
     * Written by setApiBaseOverrideForRuntime and read on OkHttp worker threads, so writes must be
     * visible across threads.
     */
    @Volatile
    private var runtimeApiBaseOverride: String = ""

    private lateinit var appContext: android.content.Context

    /**
     * Keeps the application context so no Activity is held by this singleton.
     */
    fun init(ctx: android.content.Context) {
        appContext = ctx.applicationContext
    }

    /**
     * A blank value clears the runtime override. An untrusted base throws before assignment, so
     * the previous override stays in effect.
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
        return if (value.isBlank()) BASE_URL else value
    }

    fun currentWsBase(): String {
        val base = currentApiBaseOverride().ifBlank { BASE_URL }
        return base.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
            .plus("/")
    }

    /**
     * Precedence goes from the runtime override to the three config keys. Entries that fail
     * normalization are skipped, so a bad config value falls through to the next one and finally
     * to "".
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

        // Phone-auth calls go out without a token and untagged, so their failures can never expire
        // the session.
        if (isCustomerPhoneAuthRequest(req.method, req.url.encodedPath)) {
            builder.removeHeader("Authorization")
            builder.tag(CustomerAccountSession::class.java, null)
        } else when {
            original == null -> {
                if (expected != null) builder.header("Authorization", expected)
                builder.tag(CustomerAccountSession::class.java, tokenAtSnapshot.account)
            }
            original == expected -> {
                builder.tag(CustomerAccountSession::class.java, tokenAtSnapshot.account)
            }
            else -> {
                builder.tag(CustomerAccountSession::class.java, null)
            }
        }

        builder.header("X-Brand", BRAND)
        builder.header("X-Client", "android-shop")
        val appVersion = "2.0.0.46"
        val deviceHeaders = mobileDeviceHeaders(
            installId = InstallIdentityStore.getOrCreate(),
            clientName = "YXJ Customer Android",
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
            deviceVersion = "Android ${Build.VERSION.RELEASE}",
            appVersion = appVersion
        )
        deviceHeaders.forEach { (name, value) -> builder.header(name, value) }
        chain.proceed(builder.build())
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * Only scheme, host and port are replaced, and path and query are kept. This assumes override
     * bases carry no path prefix of their own.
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
        val requestSession = response.request.tag(CustomerAccountSession::class.java)
        if (
            requestSession != null &&
            shouldExpireCustomerSession(requestSession, TokenStore.captureSession(), response.code)
        ) {
            // The session is cleared only if it is still the one this request used, so a login
            // made during the request survives.
            TokenStore.clearIfMatches(requestSession)?.let(SessionExpiry::trigger)
        }
        response
    }

    val okHttp: OkHttpClient by lazy {
        // Order matters: the host rewrite runs first, and logging sees the final URL and headers.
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
            .baseUrl(BASE_URL)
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
