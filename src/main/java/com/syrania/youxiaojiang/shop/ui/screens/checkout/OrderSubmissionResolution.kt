/*
 * Outcome of a submission: Confirmed holds the order id, the raw response and a flag set by
 * lookup; Rejected and Unknown hold only a message.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

sealed interface OrderSubmissionResolution {
    data class Confirmed(
        val orderId: Long,
        val response: Map<String, Any?>,
        val recovered: Boolean
    ) : OrderSubmissionResolution

    data class Rejected(val message: String) : OrderSubmissionResolution

    data class Unknown(val message: String) : OrderSubmissionResolution
}
