package com.zentenex.shly.sft.tjgc.request

import com.lanlania.library.groups.common.ApplicationWrapper
import com.lanlania.library.groups.common.util.L
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.request.interceptor.BaseHttpLoggingInterceptor

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 单例：每个请求带上已登录用户的 token 头，debug 时打印完整请求与响应
 */
class RetrofitHelper private constructor(baseUrl: String) {

    val retrofit: Retrofit

    init {
        val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val token = LoginUtil.getLoginInfo()?.token
                    val request = chain.request()
                    chain.proceed(if (token.isNullOrEmpty()) request else request.newBuilder().header(HEADER_TOKEN, token).build())
                }
                .addInterceptor(BaseHttpLoggingInterceptor().setLevel(
                        if (L.isDebug) BaseHttpLoggingInterceptor.Level.BODY else BaseHttpLoggingInterceptor.Level.NONE))
                .build()
        retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    companion object {
        const val HEADER_TOKEN = "token"

        /**
         * 后端地址，默认取 R.string.api_base_url；改动后下次 getInstance() 用新地址
         */
        @JvmStatic
        var baseUrl: String? = null
            set(value) {
                field = value
                instance = null
            }

        private var instance: RetrofitHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): RetrofitHelper? {
            if (instance == null) {
                val url = baseUrl ?: ApplicationWrapper.getAInstance().application.getString(R.string.api_base_url)
                instance = RetrofitHelper(url)
            }
            return instance
        }
    }
}
