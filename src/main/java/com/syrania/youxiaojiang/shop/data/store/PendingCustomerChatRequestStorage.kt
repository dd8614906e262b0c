package com.syrania.youxiaojiang.shop.data.store

interface PendingCustomerChatRequestStorage {
    /**
     * The return type is nullable, so callers must handle no value.
     */
    fun read(): String?
    fun write(value: String): Boolean
    /**
     * Both write and remove return a Boolean result for callers to check.
     */
    fun remove(): Boolean
}
