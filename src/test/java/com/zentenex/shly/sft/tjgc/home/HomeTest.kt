/*
 * Robolectric tests of the home tab and the shop web screen, run against the stub backend. Most
 * tests log in through loggedIn first, then build MainActivity and follow the screens it starts
 * via next. They cover the daily ad-view progress line and the login gate in front of the reward
 * video. They also check how the shop URL carries the stored appTicket, how back walks the web
 * history, and how the shop's chrome client hands over files and permissions.
 */
package com.zentenex.shly.sft.tjgc.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView

import com.web.library.groups.webviewsdk.core.WMWebView
import com.web.library.groups.webviewsdk.core.WebViewSdk
import com.zentenex.shly.sft.tjgc.App
import com.zentenex.shly.sft.tjgc.AppTestBase
import com.zentenex.shly.sft.tjgc.MainActivity
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.login.LoginActivity
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.wmshop.WmShopWebViewActivity

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class HomeTest : AppTestBase() {

    private val mobile = "13700137000"

    /**
     * Registers the account on the stub backend and then signs in through the login screen, so
     * screens built afterwards see a stored login.
     */
    private fun loggedIn() {
        registerOnBackend(mobile, "secret1")
        loginOnScreen(mobile, "secret1")
    }

    @Test
    fun progressShowsTodaysViewsAtMostSix() {
        loggedIn()
        repeat(2) { backend.recordAdView(mobile) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val progress = main.view<TextView>(R.id.watchRecordTxt)
        // The count comes from the backend, so the test waits until the text shows the two
        // recorded views.
        waitFor("progress") { progress.text == "今日广告观看进度：2/10" }

        // With seven views in all, the text reads 6/10: the shown count stops at 6 while the /10
        // stays fixed.
        repeat(5) { backend.recordAdView(mobile) }
        val tabs = main.view<ViewGroup>(R.id.tabLayout)
        // Leaving the home tab and coming back is what makes it load the count again.
        tabs.getChildAt(1).performClick()
        tabs.getChildAt(0).performClick()
        waitFor("capped progress") { progress.text == "今日广告观看进度：6/10" }
    }

    @Test
    fun adEntranceAsksForLoginThenShowsTheRewardVideo() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // While logged out, the ad entrance opens the login screen instead of the video.
        main.click(R.id.adEntranceLayout)
        next(main, LoginActivity::class.java)

        loggedIn()
        main.click(R.id.adEntranceLayout)
        // The reward video reports only through log lines, so the test looks for its onShow line
        // and an onReward line ending in --1.
        val logged = ShadowLog.getLogs().map { it.msg }
        assertTrue(logged.toString(), logged.any { it.startsWith("JLSP---onShow: ") })
        assertTrue(logged.any { it.matches(Regex("JLSP---onReward: .+--1")) })
    }

    @Test
    fun shopOpensWithTheTicketAndBackWalksItsHistory() {
        loggedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shop = openShopWithStoredTicket(main)
        val webView = shadowOf(shop.view<WebView>(R.id.webView))

        // The loaded page plus one more page make a two-entry history, so the first back press
        // goes back inside the web view and the second finishes the activity.
        webView.pushEntryToHistory(webView.lastLoadedUrl)
        webView.pushEntryToHistory("https://shop.example/goods/1")
        shop.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(shop.isFinishing)
        shop.onBackPressed()
        assertTrue(shop.isFinishing)

        // Started with no intent at all, the shop screen still closes from its close button.
        val other = Robolectric.buildActivity(WmShopWebViewActivity::class.java).setup().get()
        other.click(R.id.close)
        assertTrue(other.isFinishing)
    }

    @Test
    fun shopKeepsTheStoredTicketWhenTheAppStartsAgain() {
        loggedIn()
        // A new process: the login is stored, the web module's ticket is not
        WebViewSdk.getInstance().appTicket = null
        (RuntimeEnvironment.getApplication() as App).onCreate()
        // The URL is compared with the ticket in the saved login, which still exists after the
        // restart.
        openShopWithStoredTicket(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    private fun openShopWithStoredTicket(main: MainActivity): WmShopWebViewActivity {
        main.click(R.id.shopEntranceLayout)
        val shop = next(main, WmShopWebViewActivity::class.java)
        // The page address ends with an appTicket query parameter that holds the saved login's
        // ticket.
        assertEquals("https://shop.example/bos/cms/SHOP_ID/0/PAGE_ID/design/index?appTicket=${LoginUtil.getLoginInfo()!!.appTicket}",
                shadowOf(shop.view<WebView>(R.id.webView)).lastLoadedUrl)
        return shop
    }

    @Test
    fun shopPagesGetTheFilesAndPermissionsTheyAskedFor() {
        val shop = Robolectric.buildActivity(WmShopWebViewActivity::class.java).setup().get()
        val webView = shop.view<WMWebView>(R.id.webView)
        val chrome = webView.webChromeClient!!

        var chosen: Array<Uri>? = null
        // Returning true keeps the callback; the screen starts a GET_CONTENT picker, and the Uri
        // sent back with RESULT_OK reaches the callback as a one-item array.
        assertTrue(chrome.onShowFileChooser(webView, { chosen = it }, null))
        val request = shadowOf(shop).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = Uri.parse("content://files/1")
        shadowOf(shop).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), chosen)

        val granted = mutableListOf<Array<String>>()
        val camera = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://shop.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted.add(resources) }
            override fun deny() {}
        }
        // A web request for video capture turns into a CAMERA permission request; a result of 0 is
        // PERMISSION_GRANTED, after which exactly the requested resource is granted.
        chrome.onPermissionRequest(camera)
        val asked = shadowOf(shop).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        shop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.single())
    }
}
