/*
 * Keeps only digits and dots from typed total-budget text, so "3,000.50" becomes "3000.50".
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class TotalBudgetFilter(private val totalBudgetText: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        totalBudgetText.value = it.filter { ch -> ch.isDigit() || ch == '.' }
    }
}
