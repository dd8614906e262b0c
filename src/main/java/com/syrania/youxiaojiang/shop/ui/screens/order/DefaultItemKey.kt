/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

val DefaultItemKey = { _: Any -> null }
