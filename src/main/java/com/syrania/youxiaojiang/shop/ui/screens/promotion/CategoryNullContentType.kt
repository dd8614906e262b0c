package com.syrania.youxiaojiang.shop.ui.screens.promotion

// Default content type for category items: every category yields null.
private object CategoryNullContentType : Function1<String, Nothing?> { override fun invoke(item: String): Nothing? = null }
