/*
 * Default contentType that ignores its argument and always yields null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

/** 默认 contentType：总是返回 null。 */
internal object QuoteNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
