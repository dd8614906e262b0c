/*
 * Gives the content type of the chat message at a given index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

private class ChatItemContentType(
    private val contentType: (ChatMsg) -> Any?,
    private val items: List<ChatMsg>
) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
