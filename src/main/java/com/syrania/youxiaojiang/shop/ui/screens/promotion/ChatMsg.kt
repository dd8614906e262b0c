/*
 * Holds one chat message; confidence defaults to null and matched to true.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

internal data class ChatMsg(
    val role: String,
    val text: String,
    val confidence: Int? = null,
    val matched: Boolean = true,
)
