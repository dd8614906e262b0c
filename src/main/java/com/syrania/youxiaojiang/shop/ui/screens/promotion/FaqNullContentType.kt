package com.syrania.youxiaojiang.shop.ui.screens.promotion

import com.syrania.youxiaojiang.shop.data.model.AiFaq

// Default content type for FAQ items: every FAQ yields null.
private object FaqNullContentType : Function1<AiFaq, Nothing?> { override fun invoke(item: AiFaq): Nothing? = null }
