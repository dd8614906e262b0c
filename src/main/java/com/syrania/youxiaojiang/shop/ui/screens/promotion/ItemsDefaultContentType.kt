/*
 * Stateless default that gives every item the same null content type.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

/**
 * items 的默认内容类型：对任何项都返回 null。
 */
internal object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
