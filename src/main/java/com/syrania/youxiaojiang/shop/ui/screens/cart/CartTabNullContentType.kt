package com.syrania.youxiaojiang.shop.ui.screens.cart

/**
 * Ignores its argument and always returns null.
 */
internal object CartTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
