/*
 * Maps a list index to its header's content type; an out-of-range index throws.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

private class ItemContentTypeAt(private val contentType: (InvoiceHeader) -> Any?, private val items: List<InvoiceHeader>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
