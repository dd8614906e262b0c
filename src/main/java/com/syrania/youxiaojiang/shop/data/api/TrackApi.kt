/*
 * Sends one behaviour-tracking event as a free-form map and returns the raw reply.
 */
package com.syrania.youxiaojiang.shop.data.api

import retrofit2.http.Body
import retrofit2.http.POST

/** 行为上报（埋点）。 */
interface TrackApi {
    @POST("api/v2/track/event")
    suspend fun report(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>
}
