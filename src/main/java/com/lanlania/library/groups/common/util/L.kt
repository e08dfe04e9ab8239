package com.lanlania.library.groups.common.util

import android.util.Log

import kotlin.jvm.JvmStatic

/**
 * 日志工具：debug 日志只在 init(true) 之后输出，错误日志总是输出
 */
object L {
    private const val TAG = "L"

    var isDebug = false
        private set

    @JvmStatic
    fun init(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    @JvmStatic
    fun d(msg: String?) {
        if (isDebug) Log.d(TAG, msg ?: "null")
    }

    @JvmStatic
    fun e(msg: String?) {
        Log.e(TAG, msg ?: "null")
    }
}
