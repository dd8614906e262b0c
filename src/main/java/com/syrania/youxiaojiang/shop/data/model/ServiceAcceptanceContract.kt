/*
 * Decides from server order fields whether the customer may accept a service and which COD status
 * text to show. canAccept admits only to_accept orders: non-COD ones pass at once, while COD ones
 * (flag set, or pay method cod in any case) also need a driver report, no collected mark and
 * matching amounts. codText takes the first matching branch, so an amount mismatch outranks the
 * plain driver-reported prompt.
 */
package com.syrania.youxiaojiang.shop.data.model

/**
 * 服务验收合约：根据服务端订单字段决定验收入口和 COD 文案。
 */
object ServiceAcceptanceContract {
    const val PENDING_REPORT = "pending_report"
    const val DRIVER_REPORTED = "driver_reported"
    const val CUSTOMER_CONFIRMED = "customer_confirmed"

    fun canAccept(order: ServiceOrderDto): Boolean {
        if (order.status != "to_accept") return false
        val cod = order.codFlag == true || order.payMethod.equals("cod", ignoreCase = true)
        if (!cod) return true
        return order.codCollectionStatus == DRIVER_REPORTED &&
            order.codCollected != true &&
            codAmountsMatch(order)
    }

    fun codText(order: ServiceOrderDto): String {
        val amount = formatServiceMoney(order.codReportedAmount ?: order.totalAmount)
        return when {
            order.codCollectionStatus == CUSTOMER_CONFIRMED && order.codCollected == true ->
                "现金付款已由您确认，结算完成"
            order.codCollectionStatus == DRIVER_REPORTED &&
                order.codCollected != true &&
                !codAmountsMatch(order) ->
                "师傅申报金额与服务端应收不一致，请刷新或联系平台"
            order.codCollectionStatus == DRIVER_REPORTED && order.codCollected != true ->
                "师傅已申报收到 ¥$amount，需您确认已付款并验收"
            order.codCollectionStatus.isNullOrBlank() && order.codCollected == true ->
                "历史收款标记缺少顾客确认事实，请联系平台核验"
            (order.codCollectionStatus.isNullOrBlank() ||
                order.codCollectionStatus == PENDING_REPORT) ->
                "服务已完工，等待师傅申报实收 ¥$amount"
            else -> "COD 状态异常，请刷新或联系平台"
        }
    }

    private fun codAmountsMatch(order: ServiceOrderDto): Boolean {
        val total = order.totalAmount ?: return false
        val reported = order.codReportedAmount ?: return false
        // Missing, NaN, infinite, zero or negative amounts never match, so such a COD order cannot
        // be accepted.
        if (!total.isFinite() || !reported.isFinite() || total <= 0.0 || reported <= 0.0) return false
        // compareTo ignores scale, so 100.0 and 100.00 match.
        return total.toBigDecimal().compareTo(reported.toBigDecimal()) == 0
    }
}
