/*
 * A key function that ignores its item and always returns null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

/** 对任意条目都返回 null */
private object DefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
