package com.syrania.youxiaojiang.shop.ui.screens.promotion

/**
 * 返回第 index 项的 key（对应 items(key=...) 的 key）。
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be in 0 until items.size, or items[index] throws. The key must not be null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
