/*
 * Adapts a key function that takes an index and a tab into an index-only key lambda.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

internal class MessageTabKey(
    private val key: (Int, MsgTab) -> Any,
    private val items: List<MsgTab>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
