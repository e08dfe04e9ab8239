package com.zentenex.shly.sft.tjgc

import android.app.Application
import android.content.pm.ApplicationInfo

import com.lanlania.library.groups.common.CommonLibrary
import com.web.library.groups.webviewsdk.core.WebViewSdk
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CommonLibrary.init(this, applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // A stored login's ticket lives on in SharedPreferences only: hand it to the web views again
        if (LoginUtil.hasLogin()) WebViewSdk.getInstance().appTicket = LoginUtil.getLoginInfo()?.appTicket
    }
}
