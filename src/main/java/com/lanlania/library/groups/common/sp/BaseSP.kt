package com.lanlania.library.groups.common.sp

import android.content.Context
import android.content.SharedPreferences

import com.lanlania.library.groups.common.ApplicationWrapper

/**
 * SharedPreferences 的简单存取
 */
open class BaseSP(private val name: String = "base_sp") {
    private val sp: SharedPreferences
        get() = ApplicationWrapper.getAInstance().application.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun store(key: String, value: String?) {
        sp.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? = sp.getString(key, null)

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }
}
