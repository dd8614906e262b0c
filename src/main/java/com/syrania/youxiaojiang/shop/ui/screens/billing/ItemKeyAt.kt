package com.syrania.youxiaojiang.shop.ui.screens.billing

import com.syrania.youxiaojiang.shop.data.model.InvoiceHeader

// Maps a list index to the key of the item at that index.
private class ItemKeyAt(private val key: (InvoiceHeader) -> Any?, private val items: List<InvoiceHeader>) : (Int) -> Any? {
    /**
     * index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
