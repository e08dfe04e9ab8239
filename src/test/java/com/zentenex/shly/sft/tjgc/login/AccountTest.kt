/*
 * Robolectric tests of registering, logging in, changing the password, the agreement links and the
 * mine tab, run against the stub backend. The submit helper fills the form that the register and
 * change-password screens share, so both reach a login the same way. Tests read verification codes
 * back from the backend and follow started screens with next. They check what is stored in shared
 * preferences, WebViewSdk and the RxBus events, and which account screens finish once a login
 * succeeds.
 */
package com.zentenex.shly.sft.tjgc.login

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.method.HideReturnsTransformationMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.lanlania.library.groups.common.rxbus.IRxBusCallback
import com.lanlania.library.groups.common.rxbus.RxBus
import com.web.library.groups.webviewsdk.core.WebViewSdk
import com.zentenex.shly.sft.tjgc.AppTestBase
import com.zentenex.shly.sft.tjgc.MainActivity
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.components.view.TJPasswordTransformationMethod
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.rxbus.event.UpdateAdInfoEvent
import com.zentenex.shly.sft.tjgc.web.AgreementActivity

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stub.backend.StubBackend

class AccountTest : AppTestBase() {

    private val mobile = "13800138000"

    /** Fills in the code the server sent and the password twice, agrees, and sends; waits for the login. */
    private fun submit(screen: Activity, scene: String, pwd: String) {
        // The code is read from the backend's record for this mobile and scene, so it is the one
        // the server will accept.
        screen.type(R.id.verifyCodeEditText, backend.lastCode(mobile, scene))
        screen.type(R.id.passwordEditText, pwd)
        screen.type(R.id.confirmPwdEditText, pwd)
        // Without the ticked box the screen shows the agreement toast instead of sending.
        screen.view<CheckBox>(R.id.policyCheckbox).isChecked = true
        screen.click(R.id.nextTxtView)
        waitFor("login after $scene") { LoginUtil.hasLogin() }
    }

    @Test
    fun registerWithTheCodeTheServerSent() {
        // The countdown ticks on the computation scheduler; a TestScheduler in its place lets the
        // test step the countdown by hand.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The second tab's user row opens the login screen while logged out.
        main.view<ViewGroup>(R.id.tabLayout).getChildAt(1).performClick()
        main.click(R.id.userLayout)
        val login = next(main, LoginActivity::class.java)
        login.click(R.id.registerView)
        val register = next(login, RegisterActivity::class.java)

        register.type(R.id.phoneEditText, mobile)
        register.click(R.id.verifyCodeBtn)
        waitFor("code sent") { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        val button = register.view<TextView>(R.id.verifyCodeBtn)
        // triggerActions runs the due ticks each time the condition is checked; the first tick
        // sets the label to 59s.
        waitFor("countdown") { clock.triggerActions(); button.text == "59s" }
        // Another 59 seconds bring the count to its end, where the button shows its retry label.
        clock.advanceTimeBy(59, TimeUnit.SECONDS)
        idle()
        assertEquals("重新获取", button.text)

        // Registering with the code logs in at once and finishes both the register and the login
        // screen, but MainActivity stays open.
        submit(register, StubBackend.SCENE_REGISTER, "secret1")
        assertEquals(mobile, LoginUtil.getLoginInfo()?.mobile)
        assertTrue(register.isFinishing)
        assertTrue(login.isFinishing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun loginStoresTheUserAndClosesTheAccountScreens() {
        registerOnBackend(mobile, "secret1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val events = mutableListOf<UpdateAdInfoEvent>()
        // Collects UpdateAdInfoEvent for as long as main lives, to check that the login posts
        // exactly one event with the user's id and mobile.
        RxBus.registerCommonBindLifecycle(UpdateAdInfoEvent::class.java, main, object : IRxBusCallback<UpdateAdInfoEvent> {
            override fun receive(event: UpdateAdInfoEvent) {
                events.add(event)
            }
        })
        main.click(R.id.shopEntranceLayout)
        val login = next(main, LoginActivity::class.java)
        val password = login.view<EditText>(R.id.passwordEditText)
        val eye = login.view<ImageView>(R.id.changePwdState)

        login.type(R.id.phoneEditText, mobile)
        // With only the phone typed, the next button has one fill colour; entering a password
        // switches it to the other.
        assertEquals(0xFFB7D3AB.toInt(), (login.view<View>(R.id.nextTxtView).background as GradientDrawable).color?.defaultColor)
        password.setText("secret1")
        assertEquals(0xFF528D3B.toInt(), (login.view<View>(R.id.nextTxtView).background as GradientDrawable).color?.defaultColor)
        // The eye shows once there is password text, and clicking it swaps the asterisk mask for
        // plain text.
        assertEquals(View.VISIBLE, eye.visibility)
        assertTrue(password.transformationMethod is TJPasswordTransformationMethod)
        eye.performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        login.view<CheckBox>(R.id.policyCheckbox).isChecked = true
        login.click(R.id.nextTxtView)
        waitFor("login") { LoginUtil.hasLogin() }

        // The login is saved under _loginInfo_ in the base_sp preferences as Base64 of its JSON,
        // so the decoded text must contain the mobile.
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("base_sp", Context.MODE_PRIVATE).getString("_loginInfo_", null)
        assertTrue(String(Base64.decode(stored, Base64.NO_WRAP)).contains("\"mobile\":\"$mobile\""))
        val user = LoginUtil.getLoginInfo()!!
        // The login hands the user's appTicket to WebViewSdk.
        assertEquals(user.appTicket, WebViewSdk.getInstance().appTicket)
        assertEquals(listOf(UpdateAdInfoEvent(user.id, mobile)), events)
        assertTrue(login.isFinishing)
    }

    @Test
    fun changedPasswordLogsInAndTheOldOneIsRefused() {
        registerOnBackend(mobile, "old-pwd")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.forgetPwd)
        // forgetPwd opens the change-password screen, whose form submit fills.
        val change = next(login, ChangePwdActivity::class.java)
        change.type(R.id.phoneEditText, mobile)
        change.click(R.id.verifyCodeBtn)
        // The code is sent in the background, so the test waits until the backend has recorded one
        // for this scene.
        waitFor("code") { backend.lastCode(mobile, StubBackend.SCENE_CHANGE_PWD) != null }
        submit(change, StubBackend.SCENE_CHANGE_PWD, "new-pwd")
        // A successful change logs in straight away and finishes both the change and the login
        // screen.
        assertTrue(change.isFinishing)
        assertTrue(login.isFinishing)

        // After a logout, the old password is refused with the wrong-password toast and no login
        // is stored, while the new one works.
        LoginUtil.logout()
        val refused = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        refused.type(R.id.phoneEditText, mobile)
        refused.type(R.id.passwordEditText, "old-pwd")
        refused.view<CheckBox>(R.id.policyCheckbox).isChecked = true
        refused.click(R.id.nextTxtView)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertFalse(LoginUtil.hasLogin())
        loginOnScreen(mobile, "new-pwd")
    }

    @Test
    fun agreementLinksOpenTheServersPages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val privacyTv = login.view<TextView>(R.id.privacyTv)
        // The privacy text holds two ClickableSpans in order; zip pairs each with the title its
        // page must show.
        val links = (privacyTv.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        for ((link, title) in links.zip(listOf("用户协议", "隐私协议"))) {
            link.onClick(privacyTv)
            val page = next(login, AgreementActivity::class.java)
            assertEquals(title, page.view<TextView>(R.id.title).text)
            val webView = shadowOf(page.view<WebView>(R.id.webView))
            // The page content comes from the server, so the test waits until loadData has been
            // called.
            waitFor("$title page") { webView.lastLoadData != null }
            val loaded = webView.lastLoadData
            // It is loaded as Base64-encoded UTF-8 HTML, and the decoded text holds an h3 heading
            // with the same title.
            assertEquals("base64" to "text/html; charset=utf-8", loaded.encoding to loaded.mimeType)
            assertTrue(String(Base64.decode(loaded.data, Base64.DEFAULT)).contains("<h3>$title</h3>"))
        }
    }

    @Test
    fun mineTabShowsTheUserAndLogoutResetsBothTabs() {
        registerOnBackend(mobile, "secret1")
        loginOnScreen(mobile, "secret1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.view<ViewGroup>(R.id.tabLayout)
        tabs.getChildAt(1).performClick()
        // The mine tab loads the user from the backend and then shows the mobile, the member
        // number, a placeholder venture value and a score of 0.
        waitFor("user info") { main.view<TextView>(R.id.phoneTxt).text == mobile }
        assertEquals("会员编号：TJ000001", main.view<TextView>(R.id.memberNoTxt).text)
        assertEquals("创业值：敬请期待", main.view<TextView>(R.id.ventureValueTxt).text)
        assertEquals("0", main.view<TextView>(R.id.scoreTxt).text)

        // Logging out resets the mine tab to its sign-in prompt and hides the member rows; the
        // home tab then hides its progress line.
        main.click(R.id.logoutLayout)
        waitFor("logout") { !LoginUtil.hasLogin() }
        assertEquals("点击登录", main.view<TextView>(R.id.phoneTxt).text)
        for (id in listOf(R.id.logoutLayout, R.id.memberNoTxt, R.id.ventureValueTxt, R.id.scoreLayout)) {
            assertEquals(View.GONE, main.view<View>(id).visibility)
        }
        tabs.getChildAt(0).performClick()
        assertEquals(View.GONE, main.view<View>(R.id.watchRecordTxt).visibility)
    }

    @Test
    fun screensCheckTheirInputBeforeSending() {
        // Both screens run the same checks in this order: empty fields do nothing, then a bad
        // phone, unequal passwords, and an unticked policy box.
        for (screen in listOf(RegisterActivity::class.java, ChangePwdActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            activity.click(R.id.nextTxtView)
            assertNull("empty fields do nothing", ShadowToast.getLatestToast())
            // A phone of 10 digits is refused, while the 11-digit mobile typed later passes.
            activity.type(R.id.phoneEditText, "1380013800")
            activity.type(R.id.verifyCodeEditText, "123456")
            activity.type(R.id.passwordEditText, "a")
            activity.type(R.id.confirmPwdEditText, "b")
            activity.click(R.id.nextTxtView)
            assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast())
            // The code button checks the phone too before it asks for a code.
            activity.click(R.id.verifyCodeBtn)
            assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast())
            activity.type(R.id.phoneEditText, mobile)
            activity.click(R.id.nextTxtView)
            assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast())
            activity.type(R.id.confirmPwdEditText, "a")
            activity.click(R.id.nextTxtView)
            assertEquals("请阅读并同意用户协议和隐私协议", ShadowToast.getTextOfLatestToast())
            // Clears the toasts so the next screen's empty-field check starts from none.
            ShadowToast.reset()
        }
        // Login has no code or confirm field, so it checks the phone first and then the policy
        // box.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.phoneEditText, "138")
        login.type(R.id.passwordEditText, "a")
        login.click(R.id.nextTxtView)
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast())
        login.type(R.id.phoneEditText, mobile)
        login.click(R.id.nextTxtView)
        assertEquals("请阅读并同意用户协议和隐私协议", ShadowToast.getTextOfLatestToast())
        // Clearing the password hides the eye again.
        login.type(R.id.passwordEditText, "")
        assertEquals(View.GONE, login.view<View>(R.id.changePwdState).visibility)
    }
}
