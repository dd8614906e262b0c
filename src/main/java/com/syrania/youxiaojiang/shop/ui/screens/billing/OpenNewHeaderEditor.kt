/*
 * Callback that navigates to the header editor route with an empty id argument.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController

private class OpenNewHeaderEditor(private val nav: NavController) : () -> Unit {
    override fun invoke() = nav.navigate("invoice_header_edit?id=")
}
