package com.syrania.youxiaojiang.shop.ui.screens.address

/**
 * Private, so only this file can use it; unlike the editor state, it has no NotFound.
 */
private enum class AddressPageState {
    Loading,
    Ready,
    Error,
}
