// Stand-in for the app's backend, for tests and local runs: not the real server.
// Monthly billing, invoices and invoice headers, quotes and subscriptions, per customer.
package com.syrania.youxiaojiang.shop.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class BillCurrent(
    val userId: Long, val periodStart: String, val periodEnd: String, val totalAmount: Double,
    val orderCount: Int, val paidAmount: Double, val unpaidAmount: Double, val monthlyCreditLimit: Double,
)

@Serializable
class BillStatement(
    val id: Long, val userId: Long, val periodStart: String, val periodEnd: String,
    val totalAmount: Double, val paidAmount: Double, val unpaidAmount: Double, val orderCount: Int,
    val status: String, val dueDate: String? = null, val pdfUrl: String? = null,
)

@Serializable
class BillEligibleOrder(
    val userId: Long, val orderId: String, val orderNo: String? = null,
    val settledRevenue: Double, val refundedAmount: Double, val reservedAmount: Double,
    val invoiceableAmount: Double, val taxItemCode: String, val taxItemName: String,
    val taxRate: Double, val createTime: String? = null,
)

@Serializable
class BillInvoice(
    val id: String, val userId: Long, val orderId: String, val headerId: String,
    val requestId: String? = null, val orderNo: String? = null, val headerTitle: String? = null,
    val taxItemCode: String? = null, val taxItemName: String? = null, val netAmount: Double? = null,
    val grossAmount: Double, val taxAmount: Double? = null, val taxRate: Double? = null,
    val status: String, val invoiceNo: String? = null, val invoiceFileUrl: String? = null,
    val applyReason: String? = null, val rejectReason: String? = null, val issuedAt: String? = null,
    val createTime: String? = null,
)

@Serializable
class BillHeader(
    val id: Long, val userId: Long, var title: String, var type: String, var taxNo: String? = null,
    var companyAddress: String? = null, var companyPhone: String? = null, var bankName: String? = null,
    var bankAccount: String? = null, var isDefault: Boolean = false,
)

@Serializable
class BillQuote(
    val id: Long, val userId: Long, val productId: Long? = null, val productName: String? = null,
    val qty: Int, val expectedPrice: Double? = null, val totalBudget: Double? = null,
    val needDate: String? = null, val note: String? = null, val status: String,
    val replyPrice: Double? = null, val replyTotal: Double? = null, val replyNote: String? = null,
    val replyAt: String? = null, val createTime: String? = null,
)

@Serializable
class BillSubscription(
    val id: Long, val userId: Long, val productId: Long, val productName: String? = null,
    val qty: Int, val frequencyDays: Int, val weekday: Int? = null, val addressId: Long? = null,
    val nextDate: String? = null, val lastDate: String? = null, val totalDelivered: Int = 0,
    var status: String, val note: String? = null,
)

@Serializable
class BillingSeed(
    val current: List<BillCurrent>,
    val statements: List<BillStatement>,
    val eligibleOrders: List<BillEligibleOrder>,
    val invoices: List<BillInvoice>,
    val headers: List<BillHeader>,
    val quotes: List<BillQuote>,
    val subscriptions: List<BillSubscription>,
)

class BillingArea(private val server: StandInServer) {
    private val seed: BillingSeed = server.section("billing")
    val invoices = seed.invoices.toMutableList()
    val headers = seed.headers.toMutableList()
    val quotes = seed.quotes.toMutableList()
    val subscriptions = seed.subscriptions.toMutableList()

    init {
        server.get("api/v2/yxj/p2/billing/current") { call ->
            (seed.current.find { it.userId == call.me.id } ?: fail(404, "暂无账期")).toJson()
        }
        server.get("api/v2/yxj/p2/billing/statements") { call ->
            seed.statements.filter { it.userId == call.me.id }.sortedByDescending { it.periodStart }.toJson()
        }
        server.get("api/v2/yxj/p2/billing/{id}/pdf") { call ->
            val st = seed.statements.find { it.id.toString() == call.params["id"] && it.userId == call.me.id }
                ?: fail(404, "账单不存在")
            buildJsonObject { put("pdfUrl", st.pdfUrl ?: "https://files.vendor-a.example/statements/${st.id}.pdf") }
        }

        server.get("api/v2/yxj/p2/invoices") { call ->
            val status = call.query("status")
            invoices.filter { it.userId == call.me.id && (status == null || it.status == status) }
                .sortedByDescending { it.id.toLong() }.toJson()
        }
        server.get("api/v2/yxj/p2/invoice/eligible-orders") { call -> eligible(call.me.id).toJson() }
        server.post("api/v2/yxj/p2/invoice/apply") { call -> apply(call) }

        server.get("api/v2/yxj/p2/invoice/headers") { call -> headers.filter { it.userId == call.me.id }.toJson() }
        server.post("api/v2/yxj/p2/invoice/headers") { call -> saveHeader(call) }
        server.raw("DELETE", "api/v2/yxj/p2/invoice/headers/{id}", public = false) { call ->
            val h = headerOf(call)
            headers -= h
            StandInServer.ok(buildJsonObject { put("deleted", h.id) })
        }
        server.post("api/v2/yxj/p2/invoice/headers/{id}/default") { call ->
            val h = headerOf(call)
            headers.filter { it.userId == h.userId }.forEach { it.isDefault = it === h }
            h.toJson()
        }

        server.get("api/v2/yxj/p2/quotes") { call ->
            val status = call.query("status")
            quotes.filter { it.userId == call.me.id && (status == null || it.status == status) }
                .sortedByDescending { it.id }.toJson()
        }
        server.post("api/v2/yxj/p2/quotes") { call -> createQuote(call) }

        server.get("api/v2/yxj/p2/subscriptions") { call ->
            subscriptions.filter { it.userId == call.me.id }.sortedByDescending { it.id }.toJson()
        }
        server.post("api/v2/yxj/p2/subscriptions") { call -> createSubscription(call) }
        // Which states each action leaves from, and the state it leads to.
        for ((action, from, to) in listOf(
            Triple("pause", setOf("active"), "paused"),
            Triple("resume", setOf("paused"), "active"),
            Triple("cancel", setOf("active", "paused"), "cancelled"),
        )) {
            server.post("api/v2/yxj/p2/subscriptions/{id}/$action") { call ->
                val sub = subscriptions.find { it.id.toString() == call.params["id"] && it.userId == call.me.id }
                    ?: fail(404, "周期计划不存在")
                if (sub.status !in from) fail(400, "当前状态不可操作")
                sub.status = to
                sub.toJson()
            }
        }
    }

    /** Orders with invoiceable revenue and no invoice that is pending, approved or issued. */
    private fun eligible(userId: Long) = seed.eligibleOrders.filter { order ->
        order.userId == userId && order.invoiceableAmount > 0 &&
            invoices.none { it.orderId == order.orderId && it.status !in setOf("rejected", "red_issued") }
    }

    private fun apply(call: Call): JsonElement {
        val me = call.me.id
        val requestId = call.text("requestId")?.takeIf { it.isNotBlank() } ?: fail(400, "缺少请求编号")
        // A repeated request id answers with the invoice it already created.
        invoices.find { it.userId == me && it.requestId == requestId }?.let { return it.toJson() }
        val order = eligible(me).find { it.orderId == call.text("orderId") } ?: fail(400, "请选择可开票订单")
        val header = headers.find { it.userId == me && it.id.toString() == call.text("headerId") }
            ?: fail(400, "请选择抬头")
        val gross = BigDecimal.valueOf(order.invoiceableAmount)
        val tax = gross.multiply(BigDecimal.valueOf(order.taxRate))
            .divide(BigDecimal.ONE + BigDecimal.valueOf(order.taxRate), 2, RoundingMode.HALF_UP)
        val invoice = BillInvoice(
            id = ((invoices.maxOfOrNull { it.id.toLong() } ?: 9100) + 1).toString(), userId = me,
            orderId = order.orderId, headerId = header.id.toString(), requestId = requestId,
            orderNo = order.orderNo, headerTitle = header.title, taxItemCode = order.taxItemCode,
            taxItemName = order.taxItemName, netAmount = (gross - tax).toDouble(), grossAmount = gross.toDouble(),
            taxAmount = tax.toDouble(), taxRate = order.taxRate, status = "pending",
            applyReason = call.text("reason")?.takeIf { it.isNotBlank() }, createTime = now(),
        )
        invoices += invoice
        return invoice.toJson()
    }

    private fun headerOf(call: Call): BillHeader =
        headers.find { it.id.toString() == call.params["id"] && it.userId == call.me.id } ?: fail(404, "抬头不存在")

    /** Creates a header (no id) or replaces the customer's header with that id. */
    private fun saveHeader(call: Call): JsonElement {
        val me = call.me.id
        val title = call.text("title")?.trim().orEmpty().ifBlank { fail(400, "请填写抬头名称") }
        val type = call.text("type")?.takeIf { it in setOf("personal", "company", "special_vat") }
            ?: fail(400, "抬头类型无效")
        val id = call.num("id")?.toLong()
        val h = if (id == null) {
            BillHeader((headers.maxOfOrNull { it.id } ?: 0) + 1, me, title, type).also { headers += it }
        } else {
            headers.find { it.id == id && it.userId == me } ?: fail(404, "抬头不存在")
        }
        h.title = title
        h.type = type
        h.taxNo = call.text("taxNo")
        h.companyAddress = call.text("companyAddress")
        h.companyPhone = call.text("companyPhone")
        h.bankName = call.text("bankName")
        h.bankAccount = call.text("bankAccount")
        if ((call.body["isDefault"] as? JsonPrimitive)?.booleanOrNull == true) {
            headers.filter { it.userId == me }.forEach { it.isDefault = it === h }
        } else {
            h.isDefault = false
        }
        return h.toJson()
    }

    private fun createQuote(call: Call): JsonElement {
        val qty = call.num("qty")?.toInt()?.takeIf { it > 0 } ?: fail(400, "请输入数量")
        val productId = call.num("productId")?.toLong()
        val name = call.text("productName") ?: server.products.find { it.id == productId }?.name
        if (productId == null && name == null) fail(400, "请填商品 ID 或名称")
        val quote = BillQuote(
            id = (quotes.maxOfOrNull { it.id } ?: 0) + 1, userId = call.me.id, productId = productId,
            productName = name, qty = qty, expectedPrice = call.num("expectedPrice"),
            totalBudget = call.num("totalBudget"), needDate = call.text("needDate"), note = call.text("note"),
            status = "pending", createTime = now(),
        )
        quotes += quote
        return quote.toJson()
    }

    private fun createSubscription(call: Call): JsonElement {
        val product = server.products.find { it.id == call.num("productId")?.toLong() } ?: fail(400, "商品不存在")
        val qty = call.num("qty")?.toInt()?.takeIf { it > 0 } ?: fail(400, "请输入数量")
        val days = call.num("frequencyDays")?.toInt()?.takeIf { it > 0 } ?: fail(400, "请选择配送周期")
        val weekday = call.num("weekday")?.toInt()?.takeIf { days == 7 && it in 1..7 }
        val today = LocalDate.now()
        val next = if (weekday != null) today.with(TemporalAdjusters.next(DayOfWeek.of(weekday)))
        else today.plusDays(days.toLong())
        val sub = BillSubscription(
            id = (subscriptions.maxOfOrNull { it.id } ?: 0) + 1, userId = call.me.id, productId = product.id,
            productName = call.text("productName") ?: product.name, qty = qty, frequencyDays = days,
            weekday = weekday, addressId = call.num("addressId")?.toLong(), nextDate = next.toString(),
            status = "active", note = call.text("note"),
        )
        subscriptions += sub
        return sub.toJson()
    }

    private fun Call.num(name: String): Double? =
        (body[name] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
}
