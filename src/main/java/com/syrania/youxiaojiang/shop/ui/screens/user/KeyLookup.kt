/*
 * Maps a lazy-list index to the key computed from that item; the key is never null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

public class KeyLookup(
  private val key: (Map<String, Any?>) -> Any,
  private val items: List<Map<String, Any?>>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
