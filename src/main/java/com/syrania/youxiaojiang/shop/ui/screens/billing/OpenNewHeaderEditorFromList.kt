/*
 * Callback that navigates to the same editor route as OpenNewHeaderEditor, with an empty id.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController

private class OpenNewHeaderEditorFromList(private val nav: NavController) : () -> Unit {
    override fun invoke() = nav.navigate("invoice_header_edit?id=")
}
