/*
 * Formats money to two decimals, rounding half up, so 12.345 gives 12.35; null, non-finite or
 * negative values give --.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal
import java.math.RoundingMode

fun formatServiceMoney(value: Double?): String {
    if (value == null || !value.isFinite() || value < 0) return "--"
    return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString()
}
