package com.syrania.youxiaojiang.shop.ui.screens.message

import com.syrania.youxiaojiang.shop.data.model.YxjMessage

// Default per-item lambda of the message list: every message maps to null.
internal object MessageItemNullKey : Function1<YxjMessage, Any?> {
    /**
     * The narrowed Nothing? return type means the result is always null.
     */
    override fun invoke(message: YxjMessage): Nothing? = null
}
