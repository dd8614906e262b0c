/*
 * Refreshes one order's product-review state by passing its arguments unchanged to
 * loadProductReviewStatus, as a separate suspend entry point.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.runtime.MutableState

internal suspend fun reloadProductReviewStatus(
    productReviewFailed: MutableState<Boolean>,
    orderId: Long,
    productReviewed: MutableState<Boolean?>,
    productReviewLoaded: MutableState<Boolean>
) {
    loadProductReviewStatus(productReviewFailed, orderId, productReviewed, productReviewLoaded)
}
