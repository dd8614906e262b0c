/*
 * Load states of the invoice header editor, including a missing record.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal enum class HeaderEditorState { Loading, Ready, NotFound, Error }
