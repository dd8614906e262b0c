package com.syrania.youxiaojiang.shop.ui.screens.cart

/**
 * Ignores its argument and always returns null, typed as Void?.
 */
internal object CartTabNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
