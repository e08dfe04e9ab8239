package com.lanlania.library.groups.common.sp

import android.content.Context
import android.content.SharedPreferences

import com.lanlania.library.groups.common.ApplicationWrapper

/**
 * SharedPreferences 的简单存取
 */
class BaseSP {
    private val sp: SharedPreferences
        get() = ApplicationWrapper.getAInstance().application.getSharedPreferences("base_sp", Context.MODE_PRIVATE)

    fun store(key: String, value: String?) {
        sp.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? = sp.getString(key, null)

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }
}
