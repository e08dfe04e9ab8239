/*
 * Robolectric tests of HttpCall and HttpRequest against the stub backend. They cover a 401 once
 * the server has ended the session, a refused connection, and how results reach a listener. They
 * also cover disposal when the owning activity is destroyed and the kept appTicket after a
 * refresh. Recorder collects what a request passes to its CallBackListener, keeping successes and
 * failure messages in call order.
 */
package com.zentenex.shly.sft.tjgc.request

import android.view.View

import com.zentenex.shly.sft.tjgc.AppTestBase
import com.zentenex.shly.sft.tjgc.MainActivity
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.enity.UserInfo
import com.zentenex.shly.sft.tjgc.login.LoginActivity
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.request.listener.CallBackListener

import io.reactivex.subjects.PublishSubject

import java.net.ServerSocket

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

import retrofit2.Response

class HttpCallTest : AppTestBase() {

    private val mobile = "13900139000"

    /** Records what a request hands to its listener. */
    private class Recorder<T> : CallBackListener<T> {
        val successes = mutableListOf<T>()
        val failures = mutableListOf<String?>()

        override fun onSuccess(method: String?, content: T) {
            successes.add(content)
        }

        override fun onFailure(method: String?, error: String?) {
            failures.add(error)
        }
    }

    @Test
    fun unauthorizedAnswerLogsOutWithoutToast() {
        registerOnBackend(mobile, "secret1")
        loginOnScreen(mobile, "secret1")
        // the session ends on the server (e.g. logged out elsewhere)
        OkHttpClient().newCall(Request.Builder().url("${backend.url()}wechat/logout")
                .header(RetrofitHelper.HEADER_TOKEN, LoginUtil.getLoginInfo()!!.token!!)
                .post(RequestBody.create(null, ByteArray(0))).build()).execute().close()
        // Drops the login's toasts, so the check below sees only what the 401 raised.
        ShadowToast.reset()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's first request now gets a 401, which logs out without a toast; the home
        // tab then hides its progress line.
        waitFor("logout on 401") { !LoginUtil.hasLogin() }
        assertEquals(View.GONE, main.findViewById<View>(R.id.watchRecordTxt).visibility)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun networkErrorReachesOnFailureWithItsMessage() {
        // Binding port 0 gets a free port, and closing it at once leaves a port where any
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        RetrofitHelper.baseUrl = "http://localhost:$closedPort/"
        val owner = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val recorder = Recorder<BaseResponse<UserInfo>>()
        HttpRequest.getUserInfo(owner, recorder)
        waitFor("failure") { recorder.failures.isNotEmpty() }
        // The failure message reaches both the listener and a toast.
        assertEquals(listOf("网络连接失败，请检查网络"), recorder.failures)
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast())
        assertTrue(recorder.successes.isEmpty())
    }

    @Test
    fun doCallNewHandsOnTheBodyAndNothingReachesADestroyedOwner() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val recorder = Recorder<String>()
        // doCallNew passes the response body itself, here "body", to onSuccess.
        HttpCall.doCallNew(controller.get(), io.reactivex.Observable.just(Response.success("body")), recorder, "flag")
        waitFor("body") { recorder.successes.isNotEmpty() }
        assertEquals(listOf("body"), recorder.successes)

        val late = PublishSubject.create<BaseResponse<String>>()
        val lateRecorder = Recorder<BaseResponse<String>>()
        // doCall subscribes for the activity; destroying it removes the subscription, so a value
        // sent later reaches no listener.
        HttpCall.doCall(controller.get(), late, lateRecorder, null)
        waitFor("subscription") { late.hasObservers() }
        controller.pause().stop().destroy()
        waitFor("disposal") { !late.hasObservers() }
        // Even a CODE_SUCCESS answer is dropped, since nothing observes the subject any more.
        late.onNext(BaseResponse<String>().apply { code = BaseResponse.CODE_SUCCESS })
        idle()
        assertTrue(lateRecorder.successes.isEmpty())
    }

    @Test
    fun refreshedAppTicketIsKept() {
        registerOnBackend(mobile, "secret1")
        val login = loginOnScreen(mobile, "secret1")
        val oldTicket = LoginUtil.getLoginInfo()!!.appTicket
        val recorder = object : CallBackListener<BaseResponse<UserInfo>> {
            var ticket: String? = null

            override fun onSuccess(method: String?, content: BaseResponse<UserInfo>) {
                ticket = content.data?.appTicket
                // The listener saves the new ticket through LoginUtil, and the test reads it back
                // from the stored login.
                LoginUtil.updateAppTicket(ticket!!)
            }

            override fun onFailure(method: String?, error: String?) {}
        }
        HttpRequest.refreshAppTicket(login, recorder)
        waitFor("new ticket") { recorder.ticket != null }
        assertNotEquals(oldTicket, recorder.ticket)
        assertEquals(recorder.ticket, LoginUtil.getLoginInfo()!!.appTicket)
        assertFalse(recorder.ticket.isNullOrEmpty())
    }
}
