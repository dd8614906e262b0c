package com.syrania.youxiaojiang.shop.ui.screens.message

import com.syrania.youxiaojiang.shop.data.model.YxjMessage

// Maps a list index to the content type of the message at that index.
internal class MessageItemContentTypeAt(
    private val contentType: Function1<YxjMessage, Any?>,
    private val items: List<YxjMessage>,
) : Function1<Int, Any?> {
    /**
     * The same index rule applies as for keys. Unlike keys, a null content type is allowed here.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
