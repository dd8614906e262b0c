/*
 * Retrofit interface with one suspending GET call that returns a MobileUpdateResponse for the
 * app's current build.
 */
package com.syrania.youxiaojiang.shop.data.api

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Public app-update API.
 */
interface MobileAppApi {
    /**
     * All four query values are non-null and always sent, and this path without a leading slash
     * resolves against the base URL.
     */
    @GET("api/v2/admin/mobile-app/public/check-update")
    suspend fun checkUpdate(
        @Query("appKey") appKey: String,
        @Query("currentCode") currentCode: Int,
        @Query("currentVersion") currentVersion: String,
        @Query("deviceId") deviceId: String
    ): MobileUpdateResponse
}
