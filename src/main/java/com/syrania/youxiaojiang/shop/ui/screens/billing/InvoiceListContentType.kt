package com.syrania.youxiaojiang.shop.ui.screens.billing

// Content type of an invoice list item; all items share the same (null) type
object InvoiceListContentType : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so the item is never inspected.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
