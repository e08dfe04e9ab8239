/*
 * Runs a prepared request Observable on a background thread, delivers the result on the main
 * thread, and ends the subscription when the given lifecycle owner reaches ON_DESTROY. doCall is
 * for BaseResponse-wrapped replies. Before handing the value to the listener, it may toast a
 * business error message, and it treats a code of "401" as an expired session by logging out.
 * doCallNew takes a raw Retrofit Response and passes only its body to the listener, without toasts
 * or code checks. Both send transport errors through HttpStatusCode.handleException and report its
 * message to onFailure.
 */
package com.zentenex.shly.sft.tjgc.request

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.lanlania.library.groups.common.util.L
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.request.listener.CallBackListener
import com.zentenex.shly.sft.tjgc.request.util.RequestObserver
import com.zentenex.shly.sft.tjgc.util.ToastUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class HttpCall {
    companion object {

        /**
         * 统一Http请求处理
         */
        @JvmStatic
        fun <T> doCall(owner: LifecycleOwner,
                       observable: Observable<T>,
                       callBackListener: CallBackListener<T>,
                       flag: String?,
                       needErrorToast: Boolean? = true) {

            // The observer's onNext receives Any?, so a null value calls no callback, and the
            // result is cast to T without a check.
            val observer = object : RequestObserver() {
                override fun onNext(value: Any?) {
                    value?.let {
                        try {
                            // Values that are not a BaseResponse skip the toast and code handling
                            // and go straight to onSuccess.
                            if (it is BaseResponse<*>) {
                                //业务错误信息
                                if (needErrorToast == true) {
                                    handleBizException(it)
                                }
                                //具体类型code
                                handleBizCode(it.code)
                            }
                            // onSuccess is reached even when the response reports a business
                            // failure, so listeners must check the code themselves. Any exception
                            // thrown here, including one from onSuccess, becomes onFailure with a
                            // fixed parse-error text.
                            callBackListener.onSuccess(flag, it as T)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            callBackListener.onFailure(flag, "解析错误！")
                            HttpStatusCode.handleException(e)
                            if (needErrorToast == true) {
                                ToastUtil.showCenter(e.message)
                            }
                        }
                    }
                }

                /**
                 * HTTP错误
                 */
                override fun onError(e: Throwable) {
                    val message = HttpStatusCode.handleException(e)
                    // needErrorToast is nullable and compared with true, so null behaves like
                    // false and suppresses the toast.
                    if (needErrorToast == true) {
                        ToastUtil.showCenter(message)
                    }

                    callBackListener.onFailure(flag, message)
                }
            }

            // subscribeOn uses a new thread for each request. The lifecycle scope disposes the
            // subscription on ON_DESTROY, after which neither callback runs.
            observable.subscribeOn(Schedulers.newThread())
                    .unsubscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(observer)
        }

        /**
         * 具体类型code处理 code:String
         */
        private fun handleBizCode(code: String?) {
            L.d("handleBizCode --- code: $code")
            when (code) {
                "401" -> {
                    //token失效！
                    LoginUtil.logout()
                }
            }

        }

        /**
         *  业务错误信息处理
         *  请求失败且有错误信息（非401）时提示
         **/
        private fun <T> handleBizException(response: BaseResponse<T>) {
            val msg = response.msg ?: ""
            // An unsuccessful response with code "401" shows no toast here, since handleBizCode
            // handles that code by logging out; any other unsuccessful response with a non-empty
            // msg shows that msg.
            if (!response.isSuccess() && msg.isNotEmpty() && response.code != "401") {
                ToastUtil.showCenter(msg)
            }

        }

        /**
         * 统一Http请求处理，回调响应体
         */
        fun <T> doCallNew(owner: LifecycleOwner, observable: Observable<Response<T>>, callBackListener: CallBackListener<T>, flag: String?) {

            val observer = object : RequestObserver() {
                override fun onNext(value: Any?) {
                    val response = value as Response<T>?
                    response?.let {
                        try {
                            response.body()?.let {
                                callBackListener.onSuccess(flag, it)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            callBackListener.onFailure(flag, "解析错误！")
                        }
                    }
                }

                /**
                 * HTTP错误
                 */
                override fun onError(e: Throwable) {
                    val message = HttpStatusCode.handleException(e)
                    callBackListener.onFailure(flag, message)
                }
            }
            observable.subscribeOn(Schedulers.newThread())
                    .unsubscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(observer)
        }

    }
}
