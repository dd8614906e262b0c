/*
 * Requests hot products with page size 8, validates them, and writes the result into the given
 * state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidProductCards
import com.syrania.youxiaojiang.shop.data.model.ProductDto

suspend fun loadRecommends(recommends: MutableState<List<ProductDto>>) {
    // Any failure is swallowed, so the state keeps its previous value.
    runCatching {
        val shopApi = NetworkModule.shopApi
        recommends.value = requireValidProductCards(shopApi.hotProducts(pageSize = 8))
    }
}
