/*
 * Lists the states that a checkout order submission can be in.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

enum class OrderSubmissionPhase {
    READY,
    SUBMITTING,
    CHECKING,
    UNKNOWN,
    CONFIRMED_SUCCESS,
    CONFIRMED_FAILURE
}
