/*
 * Keeps only the digits of the typed product ID, so "A-102" becomes "102".
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class ProductIdFilter(private val productIdText: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        productIdText.value = it.filter { ch -> ch.isDigit() }
    }
}
