/*
 * Writes edited demand text into the shared state, keeping at most its first 1000 characters.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

internal class DemandTextSetter(private val demand: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        demand.value = text.take(1000)
    }
}
