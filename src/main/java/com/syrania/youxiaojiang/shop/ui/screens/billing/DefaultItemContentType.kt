package com.syrania.youxiaojiang.shop.ui.screens.billing

import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

private object DefaultItemContentType : (InvoiceHeader) -> Any? {
    /**
     * Every header maps to null, so all headers share one content type.
     */
    override fun invoke(header: InvoiceHeader): Any? = null
}
