package com.syrania.youxiaojiang.shop.ui.screens.checkout

import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.ApiError
import retrofit2.HttpException

private const val SUBMISSION_ERROR_FALLBACK = "提交结果暂时无法确认"

/** A positive whole-number order id, or null for anything else. */
internal fun exactPositiveLongOrNull(value: Any?): Long? =
    runCatching { ApiMappers.exactPositiveLong(value, "订单编号") }.getOrNull()

/** The server's reason (ApiUnwrapInterceptor puts it in the error body), else the exception text. */
internal fun submissionErrorMessage(throwable: Throwable): String =
    ApiError.message(throwable, SUBMISSION_ERROR_FALLBACK)

/**
 * Only a 4xx answer (a business refusal becomes 400/401 in ApiUnwrapInterceptor) is definite.
 * Timeouts, lost connections, 5xx, 408 and 429 may still have created the order.
 */
internal fun submissionFailureIsAmbiguous(
    throwable: Throwable,
    @Suppress("UNUSED_PARAMETER") message: String
): Boolean {
    val code = (throwable as? HttpException)?.code() ?: return true
    return code !in 400..499 || code == 408 || code == 429
}
