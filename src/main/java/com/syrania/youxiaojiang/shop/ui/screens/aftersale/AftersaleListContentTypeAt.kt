/*
 * Turns a per-item contentType function into an index-based one by reading items[index] first.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

/** 售后列表 contentType 工厂（逐项桥接）。 */
class AftersaleListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
