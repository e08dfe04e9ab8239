package com.zentenex.shly.sft.tjgc

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import com.lanlania.library.groups.common.ApplicationWrapper
import com.lanlania.library.groups.common.CommonLibrary
import com.zentenex.shly.sft.tjgc.login.LoginActivity
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.request.RetrofitHelper

import io.reactivex.plugins.RxJavaPlugins

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stub.backend.StubBackend

/**
 * Each test runs the app against its own backend stand-in on a free port.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    protected lateinit var backend: StubBackend

    @Before
    fun startApp() {
        // Robolectric keeps statics from test to test, and ApplicationWrapper takes only its first
        // init: hand it this test's Application, as a fresh process would.
        val wrapper = ApplicationWrapper.getAInstance()
        ApplicationWrapper::class.java.getDeclaredField("isInited").apply { isAccessible = true }.setBoolean(wrapper, false)
        CommonLibrary.init(RuntimeEnvironment.getApplication(), true)
        backend = StubBackend(0).start()
        RetrofitHelper.baseUrl = backend.url()
    }

    @After
    fun stopBackend() {
        backend.stop()
        RxJavaPlugins.reset()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until condition holds, as results arrive from the request threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        idle()
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
            idle()
        }
    }

    /** The activity [from] started, which must be [cls], created and resumed. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    fun Activity.type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun Activity.click(id: Int) = view<View>(id).performClick()

    /** Registers [mobile] on the backend directly, as another phone would. */
    fun registerOnBackend(mobile: String, pwd: String) {
        val client = OkHttpClient()
        client.newCall(Request.Builder().url("${backend.url()}wechat/api/sms/sendCode?mobile=$mobile&scene=MOBILE_REGISTER").build()).execute().close()
        val base64 = java.util.Base64.getEncoder().encodeToString(pwd.toByteArray())
        val json = """{"mobile":"$mobile","code":"${backend.lastCode(mobile, StubBackend.SCENE_REGISTER)}","pwd":"$base64","pwd2":"$base64"}"""
        client.newCall(Request.Builder().url("${backend.url()}wechat/login/register")
                .post(RequestBody.create(MediaType.get("application/json"), json)).build()).execute().close()
    }

    /** Logs in through the login screen. */
    fun loginOnScreen(mobile: String, pwd: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.phoneEditText, mobile)
        login.type(R.id.passwordEditText, pwd)
        login.view<CheckBox>(R.id.policyCheckbox).isChecked = true
        login.click(R.id.nextTxtView)
        waitFor("login") { LoginUtil.hasLogin() }
        return login
    }
}
