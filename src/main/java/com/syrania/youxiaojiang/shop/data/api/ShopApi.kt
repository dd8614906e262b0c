/*
 * Declares the Retrofit calls for the shop home page, banners, categories and product data. Three
 * methods, products, search and hotProducts, share the wxmall/products endpoint and differ only in
 * which query parameters they send and in their defaults. Null query values are left out, so each
 * variant sends just what it sets.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.BannerDto
import com.syrania.youxiaojiang.shop.data.model.CategoryDto
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** 商城首页 / 商品。 */
interface ShopApi {
    @GET("api/v2/home")
    suspend fun home(): Map<String, Any>

    @GET("api/v2/content/public/activities")
    suspend fun banners(@Query("type") type: String = "banner"): List<BannerDto>

    @GET("api/v2/wxmall/categories")
    suspend fun categories(): List<CategoryDto>

    /**
     * With every default, this sends only page=1 and pageSize=20, with no category, keyword or
     * sort.
     */
    @GET("api/v2/wxmall/products")
    suspend fun products(
        @Query("categoryId") categoryId: Long? = null,
        @Query("keyword") keyword: String? = null,
        @Query("sort") sort: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): List<ProductDto>

    /**
     * Search uses the same endpoint as products but requires a keyword and never sends a category
     * or sort.
     */
    @GET("api/v2/wxmall/products")
    suspend fun search(
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): List<ProductDto>

    /** 默认按 sales 排序取热销商品。 */
    @GET("api/v2/wxmall/products")
    suspend fun hotProducts(
        @Query("sort") sort: String = "sales",
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 10,
    ): List<ProductDto>

    /**
     * A single product comes back as the same ProductDto used in the list calls.
     */
    @GET("api/v2/wxmall/products/{id}")
    suspend fun productDetail(@Path("id") id: Long): ProductDto
}
