package com.syrania.youxiaojiang.shop.ui.screens.checkout

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission

/**
 * Sends with the stored idempotency key and, unlike RecoveryOrderCreate, leaves UI state
 * untouched.
 */
internal class SendOrderCreate : suspend (PendingOrderSubmission) -> Map<String, Any?> {
    override suspend fun invoke(submission: PendingOrderSubmission): Map<String, Any?> =
        NetworkModule.orderApi.orderCreate(submission.idempotencyKey, submission.toRequest())
}
