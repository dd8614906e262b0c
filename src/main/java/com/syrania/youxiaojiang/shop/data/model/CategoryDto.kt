/*
 * Holds one category node; children nest the same type to form a tree, and every field may be
 * null.
 */
package com.syrania.youxiaojiang.shop.data.model

data class CategoryDto(
    val id: Long? = null,
    val name: String? = null,
    val icon: String? = null,
    val parentId: Long? = null,
    val sort: Int? = 0,
    val children: List<CategoryDto>? = null
)
