package com.lanlania.library.groups.common.util

import android.os.Environment

import com.lanlania.library.groups.common.ApplicationWrapper

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object FileUtil {
    /**
     * 外部存储根目录
     */
    @JvmField
    val SDCARD: String = Environment.getExternalStorageDirectory().absolutePath

    /**
     * 应用数据目录，以 "/" 结尾；没有外部存储时用内部 files 目录
     */
    @JvmStatic
    fun getDataPath(): String {
        val app = ApplicationWrapper.getAInstance().application
        val dir = app.getExternalFilesDir(null) ?: app.filesDir
        return dir.absolutePath + "/"
    }
}
