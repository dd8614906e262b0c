/*
 * Refreshes one order's driver-rating state by passing every argument, in the same order, to
 * loadRatingStatus, as a separate suspend entry point.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import androidx.compose.runtime.MutableState

internal suspend fun reloadRatingStatus(
    driverRatingFailed: MutableState<Boolean>,
    orderId: Long,
    ratable: MutableState<Boolean?>,
    rated: MutableState<Boolean>,
    ratedStars: MutableState<Int>,
    driverRatingLoaded: MutableState<Boolean>
) {
    loadRatingStatus(driverRatingFailed, orderId, ratable, rated, ratedStars, driverRatingLoaded)
}
