// Stand-in for the app's backend, for tests and local runs: not the real server.
// The cart: rows per customer over the shared product catalogue.
package com.syrania.youxiaojiang.shop.stubs

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class CartRow(
    val id: Long,
    val userId: Long,
    val productId: Long,
    val skuId: Long,
    var quantity: Int,
    var selected: Boolean = true,
)

class CartArea(private val server: StandInServer) {
    val rows: MutableList<CartRow> = server.section<List<CartRow>>("cart").toMutableList()

    init {
        server.get("api/v2/cart") { call -> cartOf(call.me.id) }
    }

    private fun cartOf(userId: Long): JsonObject = buildJsonObject {
        val items = rows.filter { it.userId == userId }.map { row ->
            val product = server.products.first { it.id == row.productId }
            val sku = product.skus.first { it.id == row.skuId }
            buildJsonObject {
                put("cartItem", row.toJson())
                put("product", buildJsonObject {
                    put("id", product.id)
                    put("name", product.name)
                    put("mainImage", product.mainImage)
                })
                put("sku", sku.toJson())
            }
        }
        put("items", JsonArray(items))
        put("revision", revisionOf(userId))
    }

    /** Changes whenever a row of the customer's cart is added, removed or changed. */
    fun revisionOf(userId: Long): String =
        sha256(rows.filter { it.userId == userId }.joinToString(";") { "${it.id}:${it.skuId}:${it.quantity}:${it.selected}" })
}

fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
