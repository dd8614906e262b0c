package com.syrania.youxiaojiang.shop.ui.screens.cart

/**
 * Ignores its argument and always returns null, typed as Void?.
 */
internal object CartTabNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
