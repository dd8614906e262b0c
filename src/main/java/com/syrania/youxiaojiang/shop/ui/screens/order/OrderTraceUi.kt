/*
 * Holds one entry of an order trace, and location defaults to empty when it is omitted.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

internal data class OrderTraceUi(
    val time: String,
    val title: String,
    val desc: String,
    val location: String = "",
)
