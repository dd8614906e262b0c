package com.syrania.youxiaojiang.shop.ui.screens.message

import com.syrania.youxiaojiang.shop.data.model.YxjMessage

// Maps a list index to the key of the message at that index.
internal class MessageItemKeyAt(
    private val key: Function1<YxjMessage, Any>,
    private val items: List<YxjMessage>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
     * Keys are non-null by type.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
