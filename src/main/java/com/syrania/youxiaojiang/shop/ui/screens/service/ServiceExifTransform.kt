/*
 * Immutable pair of a rotation angle in degrees and a horizontal-flip flag.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

data class ServiceExifTransform(
    val rotationDegrees: Float,
    val flipHorizontal: Boolean,
)
