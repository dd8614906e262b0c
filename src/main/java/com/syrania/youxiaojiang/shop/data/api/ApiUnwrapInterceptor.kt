/*
 * Turns JSON responses wrapped in a code/data envelope into their bare payload, and turns business
 * failures into HTTP 400 or 401 with an {error} body. intercept sends POSTs matched by
 * isCustomerPhoneAuthRequest through strict checks of status, media type and shape. Every other
 * successful JSON response goes through the lenient unwrap, which leaves unrecognised bodies as
 * they are. Both paths yield an Unwrapped value that intercept copies into a rebuilt response.
 */
package com.syrania.youxiaojiang.shop.data.api

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 解【通用】code/data 信封：正常响应 {code:0,data:X} → X；业务错误 {code:1,msg} → 为 HTTP 4xx + {error:msg}。
 *
 * 顾客手机认证响应按固定形状严格校验，不符合时改写为 4xx + {error:msg}。
 *
 * - 不信封结构的原样放行
 */
class ApiUnwrapInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // A response body can be read only once, so every branch below that calls string() must
        // attach a new body.
        val resp = chain.proceed(chain.request())
        if (isCustomerPhoneAuthRequest(chain.request().method, chain.request().url.encodedPath)) {
            if (!resp.isSuccessful) return resp
            val mediaType = resp.body?.contentType()
            val raw = resp.body?.string()
            val unwrapped = when {
                // Any other 2xx status, such as 201 or 204, becomes a 400 here even though the
                // call succeeded.
                resp.code != 200 -> rejectedCustomerPhoneResponse("认证响应状态异常，请重试")
                // Accepts application/json and suffixed types like application/problem+json in any
                // case; text/json or a missing type is rejected.
                mediaType == null ||
                    !mediaType.type.equals("application", ignoreCase = true) ||
                    (!mediaType.subtype.equals("json", ignoreCase = true) &&
                        !mediaType.subtype.endsWith("+json", ignoreCase = true)) ->
                    rejectedCustomerPhoneResponse("认证响应类型异常，请重试")
                raw == null -> rejectedCustomerPhoneResponse("认证响应正文缺失，请重试")
                else -> unwrapCustomerPhoneAuth(raw)
            }
            val builder = resp.newBuilder()
                .body(unwrapped.body.toResponseBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            // On success the original status and message are kept; on failure 401 becomes
            // Unauthorized and every other code becomes Bad Request.
            if (!unwrapped.ok) {
                builder.code(unwrapped.httpCode)
                    .message(if (unwrapped.httpCode == 401) "Unauthorized" else "Bad Request")
            }
            return builder.build()
        }
        if (!resp.isSuccessful) return resp
        val media = resp.body?.contentType() ?: return resp
        // A plain substring test, looser than the auth path, so a type such as text/json is parsed
        // too.
        if (!media.toString().contains("json", ignoreCase = true)) return resp
        val raw = resp.body?.string() ?: return resp
        val u = unwrap(raw)
        // The body was already consumed by string(), so even a pass-through must re-attach the
        // same text with its original media type.
        if (!u.handled) return resp.newBuilder().body(raw.toResponseBody(media)).build()
        val builder = resp.newBuilder()
        // 归一为 JSON（业务错误时 httpCode=400/401），保证依赖 HTTP 码的错误流行为不变
        val newBody = u.body.toResponseBody("application/json; charset=utf-8".toMediaTypeOrNull())
        builder.body(newBody)
        if (!u.ok) builder.code(u.httpCode).message(if (u.httpCode == 401) "Unauthorized" else "Bad Request")
        return builder.build()
    }

    private fun rejectedCustomerPhoneResponse(message: String): Unwrapped =
        Unwrapped(handled = true, ok = false, body = JSONObject().put("error", message).toString(), httpCode = 400)

    private fun unwrapCustomerPhoneAuth(raw: String): Unwrapped {
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return rejectedCustomerPhoneResponse("认证响应格式异常，请重试")
        // code must be a JSON number with no fractional part that fits a Long; 0 and 0.0 pass,
        // while 1.5, the string "0" or a missing code are rejected.
        val code = exactCustomerAuthLong(root.opt("code"))
            ?: return rejectedCustomerPhoneResponse("认证响应缺少有效结果，请重试")
        // success is optional, but when present it must be exactly boolean true; the string "true"
        // fails.
        val successExact = !root.has("success") || root.opt("success") == true
        if (!successExact) return rejectedCustomerPhoneResponse("认证响应缺少有效结果，请重试")
        // A nonzero code becomes the HTTP status when it lies in 400..599, so code 401 gives 401
        // while code 1 gives 400; msg is used only if it is a non-blank string.
        if (code != 0L) {
            val msg = root.opt("msg") as? String
            return Unwrapped(
                handled = true,
                ok = false,
                body = JSONObject().put("error", if (msg.isNullOrBlank()) "认证请求失败，请重试" else msg).toString(),
                httpCode = code.takeIf { it in 400..599 }?.toInt() ?: 400,
            )
        }
        // Success needs data to be a JSON object; an array, a scalar or null is rejected.
        val data = root.opt("data") as? JSONObject
            ?: return rejectedCustomerPhoneResponse("认证响应数据不完整，请重试")
        return Unwrapped(handled = true, ok = true, body = data.toString())
    }

    private fun unwrap(raw: String): Unwrapped {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("{")) return Unwrapped(handled = false, ok = true, body = raw)
        return try {
            val o = JSONObject(trimmed)
            val hasCode = o.has("code")
            val hasSuccess = o.has("success")
            // An error is a present nonzero code or a present false success; optInt reads a
            // non-numeric code as 0, so that code alone does not make an error.
            val isBusinessError = (hasCode && o.optInt("code", 0) != 0) ||
                (hasSuccess && !o.optBoolean("success", true))
            if (isBusinessError) {
                val code = if (hasCode) o.optInt("code", 0) else 1
                val msg = o.optString("msg", o.optString("error", o.optString("message", "请求失败")))
                // Auth failures are code 401, any listed login phrase, or "token" in any case;
                // e.g. {code:1,msg:"Token expired"} becomes HTTP 401.
                val isAuth = code == 401 || listOf(
                    "未登录", "登录已过期", "登录状态已失效", "请重新登录", "鉴权失败", "认证失败", "未授权",
                ).any { msg.contains(it) } || msg.contains("token", ignoreCase = true)
                val http = if (isAuth) 401 else 400
                val errJson = JSONObject().put("error", msg).put("success", false).toString()
                Unwrapped(handled = true, ok = false, body = errJson, httpCode = http)
            } else if ((hasCode || hasSuccess) && o.has("data")) {
                // success/ok 信封（code:0,data:X）→ 只拆 data；其余无 data 的信封原样放行
                val data = o.opt("data")
                // Null data becomes {}, objects and arrays pass as they are, and scalars are
                // wrapped, e.g. {code:0,data:5} becomes {"value":5}, which ApiScalar parses.
                val b = when {
                    data == null || data == JSONObject.NULL -> "{}"
                    data is JSONObject || data is JSONArray -> data.toString()
                    else -> JSONObject().put("value", data).toString()
                }
                Unwrapped(handled = true, ok = true, body = b)
            } else {
                // An envelope with code 0 but no data, or an object with neither code nor success,
                // is left unchanged.
                Unwrapped(handled = false, ok = true, body = raw)
            }
        } catch (e: JSONException) {
            Unwrapped(handled = false, ok = true, body = raw)
        }
    }

    private data class Unwrapped(
        val handled: Boolean,
        val ok: Boolean,
        val body: String,
        val httpCode: Int = 200,
    )
}
