package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.ProductDto

/** Number of products requested per catalog page and accepted per response. */
const val PRODUCT_PAGE_SIZE = 50

/**
 * Defends against a malformed cursor or a pathological server that always
 * returns full pages.
 */
private const val MAX_PRODUCT_PAGES = 200

/**
 * Validates one public product-list card before it enters cache or UI state.
 * Malformed fields fail the complete refresh.
 */
fun requireValidProductCard(product: ProductDto): ProductDto {
    require(product.id != null && product.id > 0) { "商品列表包含无效编号" }
    require(!product.title.isNullOrBlank()) { "商品列表包含空名称" }
    // NaN already fails ">= 0", but positive infinity would not, so isFinite is required.
    require(product.price != null && product.price.isFinite() && product.price >= 0) {
        "商品列表包含无效售价"
    }
    require(product.sales == null || product.sales >= 0) { "商品列表包含无效销量" }
    require(product.stock == null || product.stock >= 0) { "商品列表包含无效库存" }
    return product
}

fun requireValidProductCards(products: List<ProductDto>): List<ProductDto> {
    val seenIds = HashSet<Long>()
    return products.map { product ->
        val valid = requireValidProductCard(product)
        // Within one list any repeated id fails, even for identical records; loadAllProductPages
        // collapses identical repeats instead.
        require(seenIds.add(checkNotNull(valid.id))) { "商品列表包含重复编号：${valid.id}" }
        valid
    }
}

/**
 * Loads every page that belongs to one catalog snapshot, rejecting pages larger
 * than requested. Identical duplicates are collapsed, but conflicting payloads
 * are rejected as invalid data.
 */
suspend fun loadAllProductPages(
    fetchPage: suspend (page: Int, pageSize: Int) -> List<ProductDto>,
): List<ProductDto> {
    val productsById = LinkedHashMap<Long, ProductDto>()
    // At most 200 pages of 50, i.e. 10,000 products, before giving up.
    for (page in 1..MAX_PRODUCT_PAGES) {
        val pageItems = fetchPage(page, PRODUCT_PAGE_SIZE)
        require(pageItems.size <= PRODUCT_PAGE_SIZE) { "商品分页返回数量超过请求上限" }

        for (incoming in pageItems) {
            val product = requireValidProductCard(incoming)
            val id = checkNotNull(product.id)
            // The first record for an id is kept; a later one must equal it under ProductDto's
            // equals.
            val existing = productsById.putIfAbsent(id, product)
            require(existing == null || existing == product) {
                "商品分页包含冲突记录：$id"
            }
        }

        // A strictly smaller page is the authoritative end of the snapshot.
        if (pageItems.size < PRODUCT_PAGE_SIZE) {
            // An empty page also ends the loop, as when the catalog size is an exact multiple of
            // 50.
            return productsById.values.toList()
        }
    }
    // Reached only after 200 consecutive full pages.
    error("商品分页超过安全上限")
}
