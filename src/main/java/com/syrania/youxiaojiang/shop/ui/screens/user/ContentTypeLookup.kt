/*
 * Maps a lazy-list index to the content type computed from that item; an out-of-range index
 * throws.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

public class ContentTypeLookup(
  private val contentType: (Map<String, Any?>) -> Any?,
  private val items: List<Map<String, Any?>>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
