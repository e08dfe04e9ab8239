/*
 * Provides one wrapper per Api endpoint. Each builds a fresh Api service from the shared
 * RetrofitHelper instance, obtains the endpoint's Observable and hands it to HttpCall.doCall,
 * bound to the caller's lifecycle owner. Results arrive on the main thread through the given
 * CallBackListener, typed as the endpoint's BaseResponse. The flag argument is null in every call
 * here, so listeners cannot tell calls apart by flag. Login, register, changePwd and sendCode let
 * the caller turn off error toasts; the other methods use doCall's default of true.
 */
package com.zentenex.shly.sft.tjgc.request

import androidx.lifecycle.LifecycleOwner

import com.zentenex.shly.sft.tjgc.enity.UserInfo
import com.zentenex.shly.sft.tjgc.enity.WatchRecordDto
import com.zentenex.shly.sft.tjgc.request.listener.CallBackListener

import io.reactivex.Observable

import java.util.HashMap

object HttpRequest {

    /**
     * 登录
     * **/
    fun login(owner: LifecycleOwner,
              params: HashMap<String, Any>,
              callBackListener: CallBackListener<BaseResponse<UserInfo>>, needErrorToast: Boolean? = true) {
        // RetrofitHelper.getInstance() and its retrofit must be non-null here; otherwise the cast
        // of the null safe-call chain throws before doCall is reached.
        val observable: Observable<BaseResponse<UserInfo>> =
                RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.login(params) as Observable<BaseResponse<UserInfo>>
        // A null flag is passed, so onSuccess and onFailure receive null as their first argument.
        HttpCall.doCall(owner, observable, callBackListener, null, needErrorToast)
    }

    /**
     * 注册
     * **/
    fun register(owner: LifecycleOwner,
                 params: HashMap<String, Any>,
                 callBackListener: CallBackListener<BaseResponse<UserInfo>>, needErrorToast: Boolean? = true) {
        val observable: Observable<BaseResponse<UserInfo>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.register(params) as Observable<BaseResponse<UserInfo>>
        HttpCall.doCall(owner, observable, callBackListener, null, needErrorToast)
    }

    /**
     * 修改密码
     * **/
    fun changePwd(owner: LifecycleOwner,
                  params: HashMap<String, Any>,
                  callBackListener: CallBackListener<BaseResponse<UserInfo>>, needErrorToast: Boolean? = true) {
        val observable: Observable<BaseResponse<UserInfo>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.changePwd(params) as Observable<BaseResponse<UserInfo>>
        HttpCall.doCall(owner, observable, callBackListener, null, needErrorToast)
    }

    /**
     * 发送验证码
     * **/
    fun sendCode(owner:LifecycleOwner,mobile:String,scene:String,callBackListener: CallBackListener<BaseResponse<Any>>, needErrorToast: Boolean? = true ) {
        // mobile and scene are sent as the query parameters of a GET.
        val observable:Observable<BaseResponse<Any>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.sendCode(mobile,scene) as Observable<BaseResponse<Any>>
        HttpCall.doCall(owner,observable,callBackListener,null,needErrorToast)
    }

    /**
     * Uses doCall's default needErrorToast, so an unsuccessful reply with a message shows it as a
     * toast unless its code is "401".
     */
    fun getUserInfo(owner: LifecycleOwner,callBackListener: CallBackListener<BaseResponse<UserInfo>>){
        val observable:Observable<BaseResponse<UserInfo>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.getUserInfo() as Observable<BaseResponse<UserInfo>>
        HttpCall.doCall(owner,observable,callBackListener,null)
    }

    fun logout(owner: LifecycleOwner,callBackListener: CallBackListener<BaseResponse<Any>>){
        val observable:Observable<BaseResponse<Any>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.logout() as Observable<BaseResponse<Any>>
        HttpCall.doCall(owner,observable,callBackListener,null)
    }

    fun queryByKey(owner: LifecycleOwner,key:String,callBackListener: CallBackListener<BaseResponse<String>>){
        val observable:Observable<BaseResponse<String>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.queryByKey(key) as Observable<BaseResponse<String>>
        HttpCall.doCall(owner,observable,callBackListener,null)
    }

    /**
     * 播放记录
     */
    fun watchRecordCount(owner: LifecycleOwner,callBackListener: CallBackListener<BaseResponse<WatchRecordDto>>){
        val observable:Observable<BaseResponse<WatchRecordDto>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.watchRecordCount() as Observable<BaseResponse<WatchRecordDto>>
        HttpCall.doCall(owner,observable,callBackListener,null)
    }

    /**
     * 刷新appticket
     */
    fun refreshAppTicket(owner: LifecycleOwner,callBackListener: CallBackListener<BaseResponse<UserInfo>>){
        // As with getUserInfo, a "401" code in this reply triggers LoginUtil.logout through
        // doCall.
        val observable:Observable<BaseResponse<UserInfo>> = RetrofitHelper.getInstance()?.retrofit?.create(Api::class.java)?.refreshAppTicket() as Observable<BaseResponse<UserInfo>>
        HttpCall.doCall(owner,observable,callBackListener,null)
    }

}
