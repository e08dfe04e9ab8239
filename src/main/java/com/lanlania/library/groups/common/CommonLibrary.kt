/*
 * Entry point for the module: init stores the Application in ApplicationWrapper and sets up L with
 * the debug flag. A repeated init leaves the wrapper unchanged but runs L.init again.
 */
package com.lanlania.library.groups.common

import android.app.Application

import com.lanlania.library.groups.common.util.L

import kotlin.jvm.JvmStatic

/**
 * Common模块初始化管理
 */
object CommonLibrary {
    @JvmStatic
    fun isInited() = ApplicationWrapper.getAInstance().isInited

    /**
     * 初始化
     * @param application 全局application对象
     */
    @JvmStatic
    fun init(application: Application,isDebug:Boolean = false) {
        ApplicationWrapper.getAInstance().init(application)
        L.init(isDebug)
    }
}
