/*
 * Keeps a progress value within 0 to 1, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

internal class GroupBuyProgressClamp(
    private val progress: Float,
) : () -> Float {
    override fun invoke(): Float = progress.coerceIn(0f, 1f)
}
