package com.web.library.groups.webviewsdk.core

import kotlin.jvm.JvmStatic

/**
 * WebView 模块的全局状态：appTicket 在登录时设置，WMWebView 加载页面时带上它
 */
class WebViewSdk private constructor() {

    var appTicket: String? = null

    companion object {
        private val instance = WebViewSdk()

        @JvmStatic
        fun getInstance() = instance
    }
}
