/*
 * Sets the shared frequency state to the chosen option's day count when invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class FrequencySelectAction(
    private val opt: FreqOption,
    private val freqDays: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        freqDays.value = opt.days
    }
}
