/*
 * A billing frequency choice: a day count with its display label.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal data class FreqOption(val days: Int, val label: String)
