package com.syrania.youxiaojiang.shop.data.api

import org.json.JSONObject
import retrofit2.HttpException

/** 接口错误的可读文案。 */
object ApiError {
    fun message(error: Throwable, fallback: String): String {
        val http = error as? HttpException
        // The error body is read only for an HttpException, and any failure while reading it gives
        // null, so the message falls through to the next choice.
        val body = runCatching { http?.response()?.errorBody()?.string() }.getOrNull()
        // Text that isn't JSON, or an "error" field that is missing or blank, falls through to the
        // exception message. A blank message then falls through to the fallback, so the result is
        // never a blank string.
        return body?.let { runCatching { JSONObject(it).optString("error").takeIf(String::isNotBlank) }.getOrNull() }
            ?: error.message?.takeIf { it.isNotBlank() }
            ?: fallback
    }
}
