/*
 * Retrofit endpoints for bucket recycle orders; @JvmSuppressWildcards keeps submit's Any? body map
 * free of wildcard types, which Retrofit rejects for @Body.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.BucketRecycleDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** 桶回收：我提交过的回收单 / 提交新单。 */
interface BucketRecycleApi {
    @GET("api/v2/wxmall/bucket-recycle/mine")
    suspend fun mine(): List<BucketRecycleDto>

    @POST("api/v2/wxmall/bucket-recycle/submit")
    suspend fun submit(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any>
}
