/*
 * Runs the supplied location-capture action and returns its result.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

internal suspend fun locationPermissionCapture(
    captureLocation: suspend () -> Unit,
) = captureLocation()
