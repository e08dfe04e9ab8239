package com.lanlania.library.groups.common.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

import kotlin.jvm.JvmStatic

object InputMethodUtil {
    /**
     * 收起软键盘
     */
    @JvmStatic
    fun hiddenSoftInput(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
