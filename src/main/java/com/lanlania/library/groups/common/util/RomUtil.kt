package com.lanlania.library.groups.common.util

import android.os.Build

import kotlin.jvm.JvmStatic

object RomUtil {
    /**
     * 当前设备的 ROM，名称取自厂商
     */
    class Rom(val romName: String)

    @JvmStatic
    fun getRom(): Rom = Rom(Build.MANUFACTURER ?: "")
}
