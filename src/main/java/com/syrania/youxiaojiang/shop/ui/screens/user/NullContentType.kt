/*
 * Content-type function that returns null for every item, whatever its map holds.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

public object NullContentType : (Map<String, Any?>) -> Any? {
  public override fun invoke(`item`: Map<String, Any?>): Any? = null
}
