/*
 * Keeps the signed-in user's record in BaseSP as Base64 (NO_WRAP) text of its WJSON form under one
 * key, and answers login checks by decoding it back. doLoginSuccess stores the response's user,
 * posts an UpdateAdInfoEvent when a mobile number is present, hands any appTicket to WebViewSdk,
 * and then passes the login, register and change-password screen classes to ActivityUtil.
 * updateAppTicket rewrites the stored record with a new ticket in the same encoding. logout
 * removes the key before posting LogoutEvent, so a listener that calls hasLogin during the event
 * gets false.
 */
package com.zentenex.shly.sft.tjgc.login.util

import android.util.Base64
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import com.web.library.groups.webviewsdk.core.WebViewSdk
import com.lanlania.library.groups.common.ApplicationWrapper
import com.lanlania.library.groups.common.rxbus.RxBus
import com.lanlania.library.groups.common.sp.BaseSP
import com.lanlania.library.groups.common.util.L
import com.lanlania.library.groups.wjson.WJSON
import com.zentenex.shly.sft.tjgc.enity.UserInfo
import com.zentenex.shly.sft.tjgc.login.ChangePwdActivity
import com.zentenex.shly.sft.tjgc.login.LoginActivity
import com.zentenex.shly.sft.tjgc.login.RegisterActivity
import com.zentenex.shly.sft.tjgc.request.BaseResponse
import com.zentenex.shly.sft.tjgc.rxbus.event.LogoutEvent
import com.zentenex.shly.sft.tjgc.rxbus.event.UpdateAdInfoEvent
import com.zentenex.shly.sft.tjgc.util.ActivityUtil

object LoginUtil {
    /**
     * Created on first use; every read, write and removal of the login key goes through this one
     * instance.
     */
    private val baseSp by lazy {
        BaseSP()
    }

    // Login info is kept as Base64-encoded JSON under this key
    private const val LOGIN_KEY = "_loginInfo_"

    @JvmStatic
    fun hasLogin(): Boolean {
        val loginInfo = getLoginInfo()
        // A stored record with a null or empty token counts as logged out, so a record saved with
        // token "" makes this return false.
        return loginInfo != null && !loginInfo.token.isNullOrEmpty()
    }

    @JvmStatic
    fun doLoginSuccess(baseResponse: BaseResponse<UserInfo>) {
        L.d("doLoginSuccess--: " + WJSON.toJSONString(baseResponse))
        val data = baseResponse.data
        // With null data nothing is stored and no event is posted, but exitLogin below still runs.
        data?.let {
            saveLoginInfo(it)
            if (!data.mobile.isNullOrEmpty()) {
                // The isNullOrEmpty check just above rules out null here, which the `!!` relies
                // on.
                RxBus.getInstance().post(UpdateAdInfoEvent(data.id, data.mobile!!))
            }
            if (!data.appTicket.isNullOrEmpty()) {
                WebViewSdk.getInstance().appTicket = data.appTicket
            }
        }
        // Runs on every call, whether or not the response carried user data.
        exitLogin()
    }

    @JvmStatic
    private fun exitLogin() {
        val classes = ArrayList<Class<*>>()
        classes.add(LoginActivity::class.java)
        classes.add(RegisterActivity::class.java)
        classes.add(ChangePwdActivity::class.java)

        L.d("AAAA----exitLogin--: ")
        ActivityUtil.exitByClassesOnce(classes)
    }


    @JvmStatic
    fun updateAppTicket(appTicket: String) {
        val loginInfo = getLoginInfo()
        // Writes nothing when no record is stored or the ticket is empty; all other fields keep
        // their decoded values.
        if(loginInfo != null && appTicket.isNotEmpty()) {
            loginInfo.appTicket = appTicket
            val s = WJSON.toJSONString(loginInfo)
            if(s != null) {
                val bytes = s.toByteArray(Charsets.UTF_8)
                val encodeToString = String(
                    Base64.encode(bytes, Base64.NO_WRAP),
                    Charsets.UTF_8
                )
                baseSp.store(LOGIN_KEY, encodeToString)
            }
        }
    }

    private fun saveLoginInfo(userInfo:UserInfo) {
        val s = WJSON.toJSONString(userInfo)
        // If serialization yields null, the value stored before stays in place.
        if (s != null) {
            val bytes = s.toByteArray(Charsets.UTF_8)
            val encodeToString = String(
                Base64.encode(bytes, Base64.NO_WRAP),
                Charsets.UTF_8
            )
            baseSp.store(LOGIN_KEY, encodeToString)
        }
    }

    @JvmStatic
    fun getLoginInfo(): UserInfo? {
        val encodeText = baseSp.getString(LOGIN_KEY)
        // A missing or empty value returns null without decoding.
        if (!encodeText.isNullOrEmpty()) {
            try {
                val bytes = Base64.decode(encodeText, Base64.NO_WRAP)
                val jsonString: String = String(bytes, Charsets.UTF_8)
                return WJSON.parseObject(jsonString, UserInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }


    @JvmStatic
    fun removeLoginInfo() {
        baseSp.remove(LOGIN_KEY)
    }

    @JvmStatic
    fun logout() {
        removeLoginInfo()
        RxBus.getInstance().post(LogoutEvent())
        removeCookie()
    }

    private fun removeCookie() {
        try {
            // Cookies are cleared only when a top context exists; otherwise this step is skipped
            // without error.
            val topContext = ApplicationWrapper.getAInstance().commonActivityLifecycle.getTopContext()
            topContext?.applicationContext?.let {
                CookieSyncManager.createInstance(it)
                val instance: CookieManager = CookieManager.getInstance()
                // Session cookies are removed, then all cookies, and flush writes the cleared
                // state to storage.
                instance.removeSessionCookies(null)
                instance.removeAllCookie()
                instance.flush()
            }

        }catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
