/*
 * Stores the typed need-by date as-is; trimming happens at submit.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class NeedDateChange(private val needDate: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { needDate.value = it }
}
