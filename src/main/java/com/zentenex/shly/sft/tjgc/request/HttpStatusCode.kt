package com.zentenex.shly.sft.tjgc.request

import com.google.gson.JsonParseException

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.JvmStatic

import retrofit2.HttpException

/**
 * 把请求异常换成给用户看的提示
 */
object HttpStatusCode {

    @JvmStatic
    fun handleException(e: Throwable): String = when (e) {
        is HttpException -> when (e.code()) {
            401 -> "登录已失效，请重新登录"
            403 -> "没有访问权限"
            404 -> "请求的地址不存在"
            in 500..599 -> "服务器繁忙，请稍后再试(${e.code()})"
            else -> "网络请求失败(${e.code()})"
        }
        is SocketTimeoutException -> "网络连接超时，请稍后再试"
        is ConnectException, is UnknownHostException -> "网络连接失败，请检查网络"
        is JsonParseException -> "数据解析错误"
        is IOException -> "网络异常，请稍后再试"
        else -> "未知错误"
    }
}
