/*
 * Lists the phone sign-in modes, each tied to the SMS purpose sent with its code request.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

enum class CustomerPhoneAuthMode(val smsPurpose: String) {
    SMS_LOGIN("mobile_login"),
    PASSWORD_LOGIN("mobile_login"),
    REGISTER("register"),
    PASSWORD_RESET("yxj_customer_password_reset")
}
