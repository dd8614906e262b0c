/*
 * Keeps one customer installation identifier in private shared preferences. The first getOrCreate
 * call generates and stores it, and later calls return the stored value. init must run first, or
 * getOrCreate throws.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context

/** Customer-scoped installation identity. */
object InstallIdentityStore {
    private const val SP = "yxj_customer_install_identity"
    private const val KEY_ID = "installation_id"
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @Synchronized
    fun getOrCreate(): String {
        val context = appContext ?: throw IllegalStateException("InstallIdentityStore is not initialized")
        val prefs = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        InstallIdentityPolicy.normalize(prefs.getString(KEY_ID, null))?.let { return it }

        val generated = InstallIdentityPolicy.create()
        // commit() writes synchronously and reports failure, so an identifier that was not
        // persisted is never returned; check throws IllegalStateException instead.
        check(prefs.edit().putString(KEY_ID, generated).commit()) {
            "Failed to persist customer installation identity"
        }
        return generated
    }
}
