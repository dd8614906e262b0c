/*
 * Turns a per-item content-type function into a lookup by index over a fixed item list.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

/**
 * 返回第 index 项的内容类型。
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items' bounds throws; there is no clamping.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
