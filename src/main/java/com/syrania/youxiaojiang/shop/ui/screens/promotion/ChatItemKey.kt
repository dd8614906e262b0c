/*
 * Gives the key of the chat message at a given index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

private class ChatItemKey(
    private val key: (ChatMsg) -> Any,
    private val items: List<ChatMsg>
) : Function1<Int, Any> { override fun invoke(index: Int): Any = key(items[index]) }
