/*
 * Declares the backend HTTP endpoints as a Retrofit service interface, each returning an RxJava
 * Observable of the backend's BaseResponse wrapper. HttpRequest creates an instance of it for
 * every call and passes the Observable to HttpCall, which subscribes to it.
 */
package com.zentenex.shly.sft.tjgc.request

import com.zentenex.shly.sft.tjgc.enity.UserInfo
import com.zentenex.shly.sft.tjgc.enity.WatchRecordDto

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Calling a method sends nothing; the request runs only once the returned Observable is
 * subscribed.
 */
interface Api {
    /**
     * 登录
     * **/
    @POST(value = "/wechat/login")
    fun login(@Body params: HashMap<String, Any>): Observable<BaseResponse<UserInfo>>

    /**
     * 注册
     * **/
    @POST("/wechat/login/register")
    fun register(@Body params: HashMap<String, Any>): Observable<BaseResponse<UserInfo>>

    /**
     * 修改密码
     * **/
    @POST(value = "/wechat/login/changePwd")
    fun changePwd(@Body params: HashMap<String, Any>): Observable<BaseResponse<UserInfo>>

    /**
     * 发送验证码
     * **/
    @GET(value = "/wechat/api/sms/sendCode")
    fun sendCode(@Query("mobile") mobile: String,
                 @Query("scene") scene: String): Observable<BaseResponse<Any>>

    /**
     * 获取用户信息
     * **/
    @GET(value = "/wechat/web/member/getUserInfo")
    fun getUserInfo(): Observable<BaseResponse<UserInfo>>

    /**
     * Takes no arguments and sends a POST with no body; its payload is left untyped as Any.
     */
    @POST(value = "/wechat/logout")
    fun logout(): Observable<BaseResponse<Any>>

    @GET("/wechat/mall/config/queryByKey")
    fun queryByKey(@Query("key") key: String): Observable<BaseResponse<String>>

    /**
     * 播放记录
     */
    @GET("/wechat/watchRecord/count")
    fun watchRecordCount(): Observable<BaseResponse<WatchRecordDto>>

    /**
     * 刷新appticket
     */
    @GET("/wechat/login/ticket")
    fun refreshAppTicket(): Observable<BaseResponse<UserInfo>>
}
