package com.syrania.youxiaojiang.shop.ui.screens.promotion

// Default content type for chat items: every message yields null.
private object ChatNullContentType : Function1<ChatMsg, Nothing?> { override fun invoke(item: ChatMsg): Nothing? = null }
