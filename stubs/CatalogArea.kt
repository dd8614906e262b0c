// Stand-in for the app's backend, for tests and local runs: not the real server.
// The catalogue: banners, categories, product lists (by category, keyword or sales, in pages),
// product detail, tier prices, product reviews, and adding a SKU to the customer's cart rows.
package com.syrania.youxiaojiang.shop.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class Banner(
    val id: Long,
    val title: String,
    val image: String? = null,
    /** banner, or another activity type that the banner list leaves out. */
    val type: String = "banner",
    val linkType: String? = null,
    val linkTarget: String? = null,
    val sort: Int = 0,
)

@Serializable
class Category(val id: Long, val name: String, val icon: String? = null, val sort: Int = 0)

/** One quantity tier of a product's price; a null maxQty means "minQty and more". */
@Serializable
class Tier(val productId: Long, val minQty: Int, val maxQty: Int? = null, val price: Double)

@Serializable
class Review(
    val id: Long,
    val productId: Long,
    val userId: Long? = null,
    val nickname: String? = null,
    val rating: Int,
    val content: String? = null,
    /** Comma-separated, as the app reads it. */
    val tags: String? = null,
    val createTime: String,
)

@Serializable
class CatalogSeed(val banners: List<Banner>, val categories: List<Category>, val tiers: List<Tier>, val reviews: List<Review>)

class CatalogArea(private val server: StandInServer) {
    private val seed: CatalogSeed = server.section("catalog")
    val banners = seed.banners.toMutableList()
    val categories = seed.categories.toMutableList()
    val tiers = seed.tiers.toMutableList()
    val reviews = seed.reviews.toMutableList()

    init {
        server.get("api/v2/content/public/activities", public = true) { call ->
            val type = call.query("type") ?: "banner"
            JsonArray(banners.filter { it.type == type }.sortedBy { it.sort }.map { it.toJson() })
        }
        server.get("api/v2/wxmall/categories") {
            JsonArray(categories.sortedBy { it.sort }.map { it.toJson() })
        }
        // One endpoint for category lists, search and hot products: filters, then a 1-based page.
        server.get("api/v2/wxmall/products") { call ->
            val page = call.query("page")?.toIntOrNull() ?: 1
            val size = call.query("pageSize")?.toIntOrNull() ?: 20
            if (page < 1 || size !in 1..100) fail(400, "分页参数错误")
            val categoryId = call.query("categoryId")?.let { it.toLongOrNull() ?: fail(400, "分类参数错误") }
            val keyword = call.query("keyword")?.trim().orEmpty()
            var found = server.products.filter { p ->
                (categoryId == null || p.categoryId == categoryId) &&
                    (keyword.isEmpty() || p.name.contains(keyword, ignoreCase = true) ||
                        p.subtitle.orEmpty().contains(keyword, ignoreCase = true))
            }
            found = when (call.query("sort")) {
                null, "" -> found.sortedBy { it.id }
                "sales" -> found.sortedWith(compareByDescending<Product> { it.sales }.thenBy { it.id })
                else -> fail(400, "排序参数错误")
            }
            JsonArray(found.drop((page - 1) * size).take(size).map(::card))
        }
        server.get("api/v2/wxmall/products/{id}") { call -> detail(product(call)) }
        server.get("api/v2/yxj/p1/tier-price/{productId}") { call ->
            val id = product(call, "productId").id
            JsonArray(tiers.filter { it.productId == id }.sortedBy { it.minQty }.map { t ->
                buildJsonObject { put("minQty", t.minQty); t.maxQty?.let { put("maxQty", it) }; put("price", t.price) }
            })
        }
        // Newest first.
        server.get("api/v2/wxmall/products/{id}/reviews") { call ->
            val id = product(call).id
            JsonArray(reviews.filter { it.productId == id }.sortedByDescending { it.createTime }.map { it.toJson() })
        }
        // Adds to the customer's row of the same SKU, or makes a new selected row.
        server.post("api/v2/cart/add") { call ->
            val product = server.products.find { it.id == call.long("productId") } ?: fail(404, "商品不存在")
            val sku = product.skus.find { it.id == call.long("skuId") } ?: fail(400, "规格不存在")
            val quantity = call.long("quantity")?.takeIf { it in 1..MAX_QUANTITY }?.toInt()
                ?: fail(400, "数量须为1到${MAX_QUANTITY}件")
            val rows = server.cart.rows
            val row = rows.find { it.userId == call.me.id && it.skuId == sku.id }
            val total = (row?.quantity ?: 0) + quantity
            if (total > MAX_QUANTITY) fail(400, "单个商品最多${MAX_QUANTITY}件")
            if (total > sku.stock) fail(400, "库存不足")
            val saved = row?.also { it.quantity = total }
                ?: CartRow((rows.maxOfOrNull { it.id } ?: 0L) + 1, call.me.id, product.id, sku.id, quantity)
                    .also { rows += it }
            saved.toJson()
        }
    }

    private fun Call.long(name: String): Long? =
        (body[name] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
            ?.takeIf { it % 1.0 == 0.0 }?.toLong()

    private fun product(call: Call, param: String = "id"): Product =
        server.products.find { it.id == call.params[param]?.toLongOrNull() } ?: fail(404, "商品不存在")

    /** The list card: the lowest SKU price, the summed stock. */
    private fun card(p: Product): JsonObject = buildJsonObject {
        put("id", p.id)
        put("name", p.name)
        p.subtitle?.let { put("subtitle", it) }
        put("mainImage", p.mainImage)
        put("price", p.skus.minOf { it.price })
        put("unit", p.skus.first().unit)
        put("sales", p.sales)
        put("stock", p.skus.sumOf { it.stock })
        p.categoryId?.let { put("categoryId", it) }
    }

    private fun detail(p: Product): JsonObject = JsonObject(
        card(p) + buildJsonObject {
            put("images", JsonArray(p.images.map(::JsonPrimitive)))
            put("tags", JsonArray(p.tags.map(::JsonPrimitive)))
            p.description?.let { put("description", it) }
            put("skus", JsonArray(p.skus.map { it.toJson() }))
        },
    )

    private companion object {
        const val MAX_QUANTITY = 99L
    }
}
