/*
 * Callback that navigates to the header editor route, passing the captured header's id as the id
 * query argument.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

private class OpenHeaderEditor(private val nav: NavController, private val h: InvoiceHeader) : () -> Unit {
    override fun invoke() = nav.navigate("invoice_header_edit?id=${h.id}")
}
