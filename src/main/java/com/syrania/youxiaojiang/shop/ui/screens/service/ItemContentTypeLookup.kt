/*
 * Turns a per-order content-type function into a lookup by list index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

internal class ItemContentTypeLookup(
    private val contentType: (ServiceOrderDto) -> Any?,
    private val items: List<ServiceOrderDto>,
) : (Int) -> Any? {
    /**
     * Indices outside items throw from List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
