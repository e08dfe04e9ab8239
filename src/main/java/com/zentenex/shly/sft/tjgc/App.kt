package com.zentenex.shly.sft.tjgc

import android.app.Application
import android.content.pm.ApplicationInfo

import com.lanlania.library.groups.common.CommonLibrary

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CommonLibrary.init(this, applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    }
}
