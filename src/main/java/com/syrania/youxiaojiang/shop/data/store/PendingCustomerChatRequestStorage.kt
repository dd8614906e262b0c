/*
 * Reads, writes and removes a single stored string, backed here by app-private SharedPreferences.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context

interface PendingCustomerChatRequestStorage {
    fun read(): String?
    fun write(value: String): Boolean
    fun remove(): Boolean
}

/** The whole request list under one private preferences key; commit() gives the Boolean result. */
class SharedPreferencesCustomerChatRequestStorage(context: Context) : PendingCustomerChatRequestStorage {
    /**
     * The application context keeps this object from holding a shorter-lived context.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences("yxj_pending_customer_chat_request", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing was written or after remove.
     */
    override fun read(): String? = preferences.getString(KEY, null)
    /**
     * commit blocks until the disk write ends, returning false on failure.
     */
    override fun write(value: String): Boolean = preferences.edit().putString(KEY, value).commit()
    override fun remove(): Boolean = preferences.edit().remove(KEY).commit()

    private companion object {
        const val KEY = "pending_requests"
    }
}
