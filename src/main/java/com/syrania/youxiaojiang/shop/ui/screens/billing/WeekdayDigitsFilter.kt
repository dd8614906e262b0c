/*
 * Keeps only the digits of typed weekday text; range clamping happens later, at submission.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class WeekdayDigitsFilter(
    private val weekdayText: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(t: String) {
        weekdayText.value = t.filter { it.isDigit() }
    }
}
