package com.zentenex.shly.sft.tjgc.util

import android.view.View

import kotlin.jvm.JvmStatic

object TJViewUtil {
    /**
     * 未布局前先测量，之后可读 measuredWidth / measuredHeight
     */
    @JvmStatic
    fun measureView(view: View) {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
    }
}
