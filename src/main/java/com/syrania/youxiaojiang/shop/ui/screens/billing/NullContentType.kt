/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
