/*
 * Keeps only the digits of typed quantity text, so "3x" is stored as "3".
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class QtyDigitsFilter(
    private val qtyText: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(t: String) {
        qtyText.value = t.filter { it.isDigit() }
    }
}
