package com.lanlania.library.groups.wjson

import com.google.gson.Gson

import kotlin.jvm.JvmStatic

/**
 * JSON 序列化，交给 Gson
 */
object WJSON {
    private val gson = Gson()

    @JvmStatic
    fun toJSONString(obj: Any?): String? = gson.toJson(obj)

    @JvmStatic
    fun <T> parseObject(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)
}
