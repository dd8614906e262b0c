/*
 * Holds a login result: token, uid, phone, nickname and avatar, all nullable and defaulting to
 * null.
 */
package com.syrania.youxiaojiang.shop.data.model

data class LoginResp(val token: String? = null, val uid: Long? = null,
                     val phone: String? = null, val nickname: String? = null, val avatar: String? = null)
