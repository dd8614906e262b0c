/*
 * Lists the end states a phone sign-in attempt can reach.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

enum class CustomerPhoneAuthCompletion {
    LOGGED_IN,
    PASSWORD_RESET_LOGIN_REQUIRED,
    STALE
}
