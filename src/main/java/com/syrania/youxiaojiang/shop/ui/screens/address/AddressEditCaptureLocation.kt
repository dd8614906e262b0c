/*
 * Runs the supplied location-capture action and returns its result.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

internal suspend fun captureAddressEditLocation(
    captureLocation: suspend () -> Unit,
) = captureLocation()
