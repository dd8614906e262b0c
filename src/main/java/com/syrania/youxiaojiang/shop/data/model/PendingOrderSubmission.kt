/*
 * Keeps one order submission so it can be sent again. toRequest builds the create-order request
 * from it, withQuote replaces only the quote token and revision, and matches compares its address,
 * coupon and delivery type with a current selection.
 */
package com.syrania.youxiaojiang.shop.data.model

data class PendingOrderSubmission(
    val userId: Long,
    val idempotencyKey: String,
    val addressId: Long,
    val userCouponId: Long?,
    val remark: String,
    val deliveryType: String,
    val quoteToken: String,
    val quoteRevision: String,
    val createdAtEpochMillis: Long,
) {
    /**
     * idempotencyKey is sent as the request's idempotencyKey, so every resend of this submission carries the same
     * key.
     */
    fun toRequest(): OrderCreateRequestDto {
        return OrderCreateRequestDto(
            addressId = addressId,
            userCouponId = userCouponId,
            remark = remark,
            deliveryType = deliveryType,
            quoteToken = quoteToken,
            quoteRevision = quoteRevision,
            idempotencyKey = idempotencyKey,
        )
    }

    fun withQuote(value: String, revision: String): PendingOrderSubmission {
        // copy keeps idempotencyKey and createdAtEpochMillis, so a requoted resend carries the
        // same key.
        return copy(quoteToken = value, quoteRevision = revision)
    }

    fun matches(
        addressId: Long,
        userCouponId: Long?,
        deliveryType: String,
    ): Boolean {
        // A null userCouponId equals only null, so a submission without a coupon never matches a
        // selection that has one.
        return this.addressId == addressId &&
            this.userCouponId == userCouponId &&
            this.deliveryType == deliveryType
    }
}
