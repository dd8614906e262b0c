package com.syrania.youxiaojiang.shop.ui.screens.billing

import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

private object DefaultItemKey : (InvoiceHeader) -> Any? {
    /**
     * Every header maps to null, so no header supplies its own key.
     */
    override fun invoke(header: InvoiceHeader): Any? = null
}
