/*
 * A no-argument callback that navigates to the invoice_header_list route each time it is invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.navigation.NavController

private class OpenHeaderListAction(
    private val nav: NavController
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate("invoice_header_list")
    }
}
