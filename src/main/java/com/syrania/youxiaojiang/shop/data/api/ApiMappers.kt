/*
 * Turns loosely typed response maps into cart and order DTOs, throwing on the first field that is
 * missing or out of range. The record walkers pull nested maps out of each entry and pass every
 * numeric field through the validating helpers at the bottom. Those helpers reject missing values,
 * fractions, values out of range and numbers below their floor. orderList runs orderItem once per
 * row to add the row number to any failure, and orderItem labels the status with
 * customerOrderStatusText. The object keeps no state between calls.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.data.model.OrderItemDto

object ApiMappers {

    fun cartList(resp: Map<String, Any?>): List<CartItemDto> {
        // The whole call fails if "items" is absent or is not a list. An empty list yields an
        // empty result.
        val rawItems = resp["items"] as? List<*> ?: error("购物车明细缺失")
        // Tracks cart item ids within this one call only. When an id repeats, add returns false,
        // so the require below throws IllegalArgumentException instead of the
        // IllegalStateException that error and check throw.
        val seenIds = linkedSetOf<Long>()
        // The index is zero-based, so the third record is reported as 第 3 条.
        return rawItems.mapIndexed { index, value ->
            val entry = value as? Map<String, Any?>
                ?: error("第 ${index + 1} 条购物车记录格式无效")
            val cart = entry["cartItem"] as? Map<String, Any?>
                ?: error("第 ${index + 1} 条购物车记录缺少项目")
            val product = entry["product"] as? Map<String, Any?>
                ?: error("第 ${index + 1} 条购物车记录缺少商品")
            val sku = entry["sku"] as? Map<String, Any?>
                ?: error("第 ${index + 1} 条购物车记录缺少规格")
            val cartItemId = exactPositiveLong(cart["id"], "第 ${index + 1} 个购物车项目编号")
            require(seenIds.add(cartItemId)) { "购物车包含重复项目：$cartItemId" }
            val productId = exactPositiveLong(cart["productId"], "第 ${index + 1} 个商品编号")
            val skuId = exactPositiveLong(cart["skuId"], "第 ${index + 1} 个规格编号")
            // Names that are only whitespace are trimmed to blank, turned into null, and then
            // rejected like missing ones.
            val productName = (product["name"] as? String)?.trim()?.ifBlank { null }
                ?: error("第 ${index + 1} 个商品名称缺失")
            val specText = (sku["spec"] as? String)?.trim()?.ifBlank { null }
                ?: error("第 ${index + 1} 个规格名称缺失")
            val quantity = exactPositiveInt(cart["quantity"], "第 ${index + 1} 个商品数量")
            // Together with exactPositiveInt, this limits quantity to 1 through 99 inclusive.
            require(quantity <= 99) { "第 ${index + 1} 个商品数量超过99件" }
            val selected = cart["selected"] as? Boolean
                ?: error("第 ${index + 1} 个商品选择状态缺失")
            CartItemDto(
                id = cartItemId,
                productId = productId,
                productTitle = productName,
                productCover = product["mainImage"] as? String,
                specId = skuId,
                specName = specText,
                unit = sku["unit"] as? String ?: "件",
                price = nonNegativeFiniteDouble(sku["price"], "第 ${index + 1} 个商品单价"),
                qty = quantity,
                checked = selected,
                stock = sku["stock"]?.let {
                    // Stock is optional: an absent or null value gives null stock, but a value
                    // that is present must be a whole number of 0 or more.
                    exactNonNegativeInt(it, "第 ${index + 1} 个规格库存")
                }
            )
        }
    }

    /**
     * runCatching catches anything orderItem throws and rethrows it with the row number and the
     * original message only. For example, a second row with no id becomes "第 2 条订单数据无效：订单编号 缺失".
     */
    fun orderList(resp: List<Map<String, Any?>>): List<OrderDto> = resp.mapIndexed { index, value ->
        runCatching { orderItem(value) }
            .getOrElse { error("第 ${index + 1} 条订单数据无效：${it.message}") }
    }

    fun orderItem(row: Map<String, Any?>): OrderDto {
        // Accepts both wrapped rows ({order, items}) and flat rows. Items and the cancel and
        // after-sale flags are always read from the top-level row.
        val o = (row["order"] as? Map<String, Any?>) ?: row
        // Missing items give an empty list. Item ids are optional, but price and quantity are
        // required.
        val items = (row["items"] as? List<Map<String, Any?>>).orEmpty().mapIndexed { index, item ->
            OrderItemDto(
                id = optionalExactPositiveLong(item["id"], "第 ${index + 1} 个订单商品编号"),
                productId = optionalExactPositiveLong(item["productId"], "第 ${index + 1} 个商品编号"),
                productTitle = item["productName"] as? String,
                productCover = item["image"] as? String,
                specName = item["specName"] as? String,
                unit = "件",
                price = nonNegativeFiniteDouble(item["price"], "第 ${index + 1} 个商品单价"),
                qty = exactPositiveInt(item["quantity"], "第 ${index + 1} 个商品数量")
            )
        }
        val orderId = exactPositiveLong(o["id"], "订单编号")
        val rawStatus = (o["status"] as? String)
            ?.trim()
            ?.ifBlank { null }
            ?: error("订单状态缺失")
        val totalAmount = nonNegativeFiniteDouble(o["totalAmount"], "订单总额")
        val paidAtValue = o["payTime"] as? String
        // Without an explicit paid amount, the total counts as paid only once a pay time is present.
        val paidAmount = (o["paidAmount"] ?: o["payAmount"])?.let {
            nonNegativeFiniteDouble(it, "实付金额")
        } ?: totalAmount.takeIf { !paidAtValue.isNullOrBlank() }
        return OrderDto(
            id = orderId,
            orderNo = o["orderNo"] as? String,
            status = rawStatus,
            statusText = customerOrderStatusText(rawStatus),
            goodsAmount = (o["goodsAmount"])?.let {
                nonNegativeFiniteDouble(it, "商品金额")
            },
            totalAmount = totalAmount,
            payAmount = paidAmount,
            freight = (o["freightAmount"])?.let { nonNegativeFiniteDouble(it, "运费") } ?: 0.0,
            discount = (o["discountAmount"])?.let { nonNegativeFiniteDouble(it, "优惠金额") } ?: 0.0,
            paymentMethod = o["payMethod"] as? String,
            address = AddressDto(
                name = o["receiverName"] as? String,
                phone = o["receiverPhone"] as? String,
                detail = o["receiverAddr"] as? String
            ),
            items = items,
            remark = o["remark"] as? String,
            createdAt = o["createTime"] as? String,
            paidAt = paidAtValue,
            shippedAt = (o["shipTime"] ?: o["deliverTime"] ?: o["deliveryTime"]) as? String,
            expressNo = (o["logisticsNo"] ?: o["expressNo"]) as? String,
            expressName = (o["logisticsCompany"] ?: o["expressCompany"]) as? String,
            deliveryMode = (o["deliveryMode"] ?: o["deliveryType"]) as? String,
            canCustomerCancel = row["canCustomerCancel"] as? Boolean,
            cancelBlockReason = (row["cancelBlockReason"] as? String)?.trim()?.ifBlank { null },
            canApplyAfterSale = row["canApplyAfterSale"] as? Boolean,
            afterSaleBlockReason = (row["afterSaleBlockReason"] as? String)?.trim()?.ifBlank { null }
        )
    }

    /**
     * Matching uses the trimmed status and treats both spellings of cancelled and completed alike.
     * An unknown status is returned as given, without trimming, and null becomes 处理中.
     */
    internal fun customerOrderStatusText(status: String?): String = when (status?.trim()) {
        "pending" -> "待处理"
        "confirmed" -> "已确认，待发货"
        "shipping" -> "发货处理中"
        "delivering" -> "配送中"
        "picked_up" -> "配送员已取货"
        "delivered" -> "已送达"
        "completed", "done" -> "已完成"
        "cancelled", "canceled" -> "已取消"
        "refunding" -> "退款中"
        "refunded" -> "已退款"
        "paid" -> "待发货"
        "shipped" -> "已发货"
        "pending_audit" -> "待审核"
        else -> status ?: "处理中"
    }

    fun extractOrderId(resp: Map<String, Any?>): Long = exactPositiveLong(resp["id"], "订单编号")

    /**
     * Parsing the Number's string form through BigDecimal accepts 12.0 as 12 but rejects 12.5 and
     * values beyond the Long range. It also rejects a NaN or infinite Double, because the string
     * cannot be parsed.
     */
    internal fun exactPositiveLong(value: Any?, field: String): Long {
        val number = value as? Number ?: error("$field 缺失")
        val exact = runCatching {
            java.math.BigDecimal(number.toString()).longValueExact()
        }.getOrElse {
            error("$field 不是有效正整数")
        }
        check(exact > 0L) { "$field 不是有效正整数" }
        return exact
    }

    /**
     * Null passes through as null. Any other value gets the full positive check.
     */
    internal fun optionalExactPositiveLong(value: Any?, field: String): Long? =
        value?.let { exactPositiveLong(it, field) }

    /**
     * Same as the Long version, but the Int range limits values to 2147483647.
     */
    internal fun exactPositiveInt(value: Any?, field: String): Int {
        val number = value as? Number ?: error("$field 缺失")
        val exact = runCatching {
            java.math.BigDecimal(number.toString()).intValueExact()
        }.getOrElse {
            error("$field 不是有效正整数")
        }
        check(exact > 0) { "$field 不是有效正整数" }
        return exact
    }

    /**
     * Same as exactPositiveInt, except that 0 is accepted.
     */
    private fun exactNonNegativeInt(value: Any?, field: String): Int {
        val number = value as? Number ?: error("$field 缺失")
        val exact = runCatching {
            java.math.BigDecimal(number.toString()).intValueExact()
        }.getOrElse {
            error("$field 不是有效非负整数")
        }
        check(exact >= 0) { "$field 不是有效非负整数" }
        return exact
    }

    internal fun nonNegativeFiniteDouble(value: Any?, field: String): Double {
        val number = value as? Number ?: error("$field 缺失")
        // Converting to Double does no exactness check, so fractional amounts such as 9.99 are
        // kept as they are.
        val exact = number.toDouble()
        // Rejects NaN, both infinities and negatives. -0.0 passes, because it compares equal to
        // 0.0.
        check(!exact.isInfinite() && !exact.isNaN() && exact >= 0.0) {
            "$field 不是有效非负金额"
        }
        return exact
    }
}
