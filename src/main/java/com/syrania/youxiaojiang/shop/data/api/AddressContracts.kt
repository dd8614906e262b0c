package com.syrania.youxiaojiang.shop.data.api

import com.syrania.youxiaojiang.shop.data.model.AddressDto

/** 收货地址列表的数量上限。 */
private const val MAX_CUSTOMER_ADDRESSES = 200

/**
 * 校验服务端返回的收货地址列表：数量、编号唯一性、各字段长度、
 * 联系电话中的数字个数，以及最多一个默认地址。
 */
fun requireValidAddressList(rows: List<AddressDto>): List<AddressDto> {
    require(rows.size <= MAX_CUSTOMER_ADDRESSES) { "收货地址数量超过安全上限" }
    val ids = HashSet<Long>()
    var defaultCount = 0
    rows.forEach { row ->
        val id = row.id
        // ids.add returns false for a repeated id, so duplicates fail here.
        require(id != null && id > 0L && ids.add(id)) { "收货地址编号无效或重复" }
        row.name.requireRequiredText("收货人", 30)
        // Digits in the trimmed phone: "+86 12-34" has 6 and passes.
        row.phone.requireRequiredText("联系电话", 20).also { phone ->
            require(phone.count(Char::isDigit) >= 6) { "收货地址联系电话无效" }
        }
        row.province?.requireOptionalText("省份", 30)
        row.city?.requireOptionalText("城市", 30)
        row.district?.requireOptionalText("区县", 30)
        row.street?.requireOptionalText("街道乡镇", 50)
        row.detail.requireRequiredText("详细地址", 200)
        if (row.isDefault == true) defaultCount += 1
    }
    require(defaultCount <= 1) { "服务端返回了多个默认收货地址" }
    return rows
}

private fun String?.requireRequiredText(label: String, max: Int): String {
    val value = this?.trim()
    // Checked after trimming, so surrounding spaces neither count toward the limit nor make the
    // value non-empty.
    require(!value.isNullOrEmpty() && value.length <= max) { "收货地址${label}无效" }
    return value
}

private fun String?.requireOptionalText(label: String, max: Int) {
    if (this == null) return
    require(trim().length <= max) { "收货地址${label}过长" }
}
