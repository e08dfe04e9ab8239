package com.lanlania.library.groups.common.util

import android.content.res.Resources

import com.lanlania.library.groups.common.ApplicationWrapper

import kotlin.jvm.JvmStatic

/**
 * 屏幕尺寸与单位换算，以 Application 的显示参数为准
 */
object DensityUtil {
    private val resources: Resources
        get() = ApplicationWrapper.getAInstance().application.resources

    /**
     * 状态栏高度(px)，读不到时为 0
     */
    @JvmStatic
    fun getStatusBarHeight(): Int {
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    }

    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun getScreenWidth(): Int = resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = resources.displayMetrics.heightPixels
}
