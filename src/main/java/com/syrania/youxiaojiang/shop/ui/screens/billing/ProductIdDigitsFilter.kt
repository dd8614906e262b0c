/*
 * Stores typed text as the product ID with all non-digit characters removed.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class ProductIdDigitsFilter(
    private val productIdText: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(t: String) {
        productIdText.value = t.filter { it.isDigit() }
    }
}
