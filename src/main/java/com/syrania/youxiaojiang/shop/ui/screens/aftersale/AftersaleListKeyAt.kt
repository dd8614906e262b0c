/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

/** 售后列表 key 工厂：按下标取项后求 key。 */
class AftersaleListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
