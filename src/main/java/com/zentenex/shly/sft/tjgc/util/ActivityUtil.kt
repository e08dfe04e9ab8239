package com.zentenex.shly.sft.tjgc.util

import com.lanlania.library.groups.common.ApplicationWrapper

import kotlin.jvm.JvmStatic

object ActivityUtil {
    /**
     * 关闭当前存活的、属于 classes 的所有页面(只处理一次，之后打开的不受影响)
     */
    @JvmStatic
    fun exitByClassesOnce(classes: List<Class<*>>) {
        ApplicationWrapper.getAInstance().commonActivityLifecycle.activityStackList.toList()
                .filter { it.javaClass in classes && !it.isFinishing }
                .forEach { it.finish() }
    }
}
