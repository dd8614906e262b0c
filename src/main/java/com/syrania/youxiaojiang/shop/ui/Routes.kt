/*
 * Holds navigation route strings: plain constants name fixed screens, while patterns with braced
 * placeholders pair with builder functions that put real ids or filters into the same shape.
 */
package com.syrania.youxiaojiang.shop.ui

object Routes {
    const val LOGIN = "login"
    const val MAIN = "main"

    const val CART = "cart"
    const val CHECKOUT = "checkout"
    const val PAY_SUCCESS = "pay_success/{orderId}"

    /**
     * The builder must keep the literal prefix of PAY_SUCCESS; paySuccess(42) gives
     * "pay_success/42".
     */
    fun paySuccess(orderId: Long): String = "pay_success/$orderId"

    /**
     * Status is a query placeholder, so it is optional; orderList() with null gives
     * "orders?status=" with an empty value.
     */
    const val ORDER_LIST = "orders?status={status}"

    fun orderList(status: String? = null) = "orders?status=${status ?: ""}"

    const val ORDER_DETAIL = "order/{id}"

    fun orderDetail(id: Long) = "order/$id"

    const val ADDRESS_LIST = "addresses"

    const val ADDRESS_EDIT = "address/edit?id={id}"

    /**
     * addressEdit(null) leaves id empty as "address/edit?id=", while addressEdit(7) gives
     * "address/edit?id=7".
     */
    fun addressEdit(id: Long? = null) = "address/edit?id=${id ?: ""}"

    const val AFTERSALE_LIST = "aftersales"
    const val AFTERSALE_APPLY = "aftersale/apply/{orderItemId}"

    fun aftersaleApply(orderItemId: Long) = "aftersale/apply/$orderItemId"

    const val PRODUCT_DETAIL = "product/{id}"

    fun productDetail(id: Long) = "product/$id"

    const val MEMBER_CENTER = "member"
    const val COUPONS = "coupons"
    const val PROFILE_EDIT = "profile/edit"
    const val BUCKET_RECYCLE = "bucket_recycle"
    const val SETTINGS = "settings"

    const val SEARCH = "search"

    const val SERVICE_HOME = "service"

    const val SERVICE_ORDERS = "service_orders"

    const val CS = "cs"

    const val AI_CHAT = "ai_chat"
    const val MESSAGE_CENTER = "message_center"

    fun serviceCreate(categoryId: Long) = "service_create?categoryId=$categoryId"

    fun serviceDetail(id: Long) = "service_detail/$id"
}
