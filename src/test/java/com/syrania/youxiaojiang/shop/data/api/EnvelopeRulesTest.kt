package com.syrania.youxiaojiang.shop.data.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnvelopeRulesTest {
    /** Sends one request through the unwrap interceptor to a server that answers [body]. */
    private fun answer(
        path: String,
        body: String,
        status: Int = 200,
        type: String = "application/json",
    ): Pair<Int, String> {
        val client = OkHttpClient.Builder()
            .addInterceptor(ApiUnwrapInterceptor())
            .addInterceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(status).message("").body(body.toResponseBody(type.toMediaType())).build()
            }
            .build()
        val request = Request.Builder().url("https://api.shop.example/$path")
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        return client.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    private fun error(result: Pair<Int, String>) = result.first to JSONObject(result.second).getString("error")

    @Test
    fun plainEnvelopes() {
        assertEquals(200 to """{"a":1}""", answer("api/v2/cart", """{"code":0,"msg":"ok","data":{"a":1}}"""))
        assertEquals(200 to """{"value":5}""", answer("api/v2/cart", """{"code":0,"data":5}"""))
        assertEquals(200 to "{}", answer("api/v2/cart", """{"code":0,"data":null}"""))
        assertEquals(200 to """[1,2]""", answer("api/v2/cart", """[1,2]"""))
        assertEquals(200 to """{"code":0,"msg":"ok"}""", answer("api/v2/cart", """{"code":0,"msg":"ok"}"""))
        assertEquals(400 to "库存不足", error(answer("api/v2/cart", """{"code":1,"msg":"库存不足"}""")))
        assertEquals(400 to "请求失败", error(answer("api/v2/cart", """{"success":false}""")))
        assertEquals(401 to "Token expired", error(answer("api/v2/cart", """{"code":500,"msg":"Token expired"}""")))
        assertEquals(401 to "no", error(answer("api/v2/cart", """{"code":401,"msg":"no"}""")))
    }

    @Test
    fun phoneAuthEnvelopesAreStrict() {
        val path = "api/v2/auth/yxj-customer/sms-login"
        assertEquals(200 to """{"token":"t"}""", answer(path, """{"code":0,"data":{"token":"t"}}"""))
        assertEquals(200 to """{"token":"t"}""", answer(path, """{"code":0.0,"success":true,"data":{"token":"t"}}"""))
        assertEquals(400, answer(path, """{"code":"0","data":{"token":"t"}}""").first)
        assertEquals(400, answer(path, """{"code":0,"success":"true","data":{}}""").first)
        assertEquals(400, answer(path, """{"code":0,"data":[1]}""").first)
        assertEquals(400, answer(path, """{"code":0,"data":{}}""", status = 201).first)
        assertEquals(400, answer(path, """{"code":0,"data":{}}""", type = "text/plain").first)
        assertEquals(429 to "请稍后再试", error(answer(path, """{"code":429,"msg":"请稍后再试"}""")))
        assertEquals(400 to "认证请求失败，请重试", error(answer(path, """{"code":7}""")))
    }

    @Test
    fun onlyTrustedLinesOverrideTheApiBase() {
        assertEquals("https://a.haishuohb.com/", normalizedTrustedApiBaseOrNull(" https://a.haishuohb.com "))
        assertEquals("https://haishuohb.com/", normalizedTrustedApiBaseOrNull("https://haishuohb.com/"))
        listOf(
            "http://a.haishuohb.com/",
            "https://a.haishuohb.com:8443/",
            "https://haishuohb.com.evil.example/",
            "https://evilhaishuohb.com/",
            "https://u:p@a.haishuohb.com/",
            "https://a.haishuohb.com/api/",
            "https://a.haishuohb.com/?x=1",
            "not a url",
        ).forEach { assertNull(it, normalizedTrustedApiBaseOrNull(it)) }
    }
}
