package com.syrania.youxiaojiang.shop.ui.screens.message

import com.syrania.youxiaojiang.shop.data.model.YxjMessage

// Maps a list index to the key of the message at that index.
internal class MessageItemKeyLambda(
    private val key: Function1<YxjMessage, Any>,
    private val items: List<YxjMessage>,
) : Function1<Int, Any> {
    /**
     * p1 must be a valid index into items, otherwise items[p1] throws IndexOutOfBoundsException.
     * Keys are non-null by type.
     */
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
