/*
 * Uploads one image as a multipart request and returns the server's raw map reply.
 */
package com.syrania.youxiaojiang.shop.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** 图片上传（multipart）。 */
interface UploadApi {
    /**
     * The file part and the type part are sent together in a single multipart request.
     */
    @Multipart
    @POST("api/v2/upload/image")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part,
        @Part("type") type: RequestBody,
    ): Map<String, Any>
}
