/*
 * Keeps only the digits of the typed quantity, so "-5" becomes "5".
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class QtyFilter(private val qtyText: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { qtyText.value = it.filter { ch -> ch.isDigit() } }
}
