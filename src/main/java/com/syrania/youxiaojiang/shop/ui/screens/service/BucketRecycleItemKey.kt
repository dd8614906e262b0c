/*
 * Maps a list index to a key by applying keyAt to that item.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

/** 按 items[index] 取自定义 key */
private class ItemKey(
    private val keyAt: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyAt(items[index])
}
