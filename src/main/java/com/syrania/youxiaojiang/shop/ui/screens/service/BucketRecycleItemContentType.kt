/*
 * Maps a list index to a content type by applying typeAt to that item.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

/** 按 items[index] 取自定义 contentType */
private class ItemContentType(
    private val typeAt: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeAt(items[index])
}
