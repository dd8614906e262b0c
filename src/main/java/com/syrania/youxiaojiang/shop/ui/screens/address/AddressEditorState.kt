/*
 * Declares four fixed states (loading, ready, not found, error) as one enum type.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

enum class AddressEditorState {
    Loading,
    Ready,
    NotFound,
    Error,
}
