/*
 * Gives every tab a null content type, and indexing items still throws for bad indices.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

internal class MessageTabContentType(private val items: List<MsgTab>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
