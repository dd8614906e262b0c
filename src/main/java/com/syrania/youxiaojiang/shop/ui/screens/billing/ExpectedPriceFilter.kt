/*
 * Keeps only digits and dots from typed expected-price text, so "12.5元" is stored as "12.5".
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class ExpectedPriceFilter(private val expectedPriceText: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        expectedPriceText.value = it.filter { ch -> ch.isDigit() || ch == '.' }
    }
}
