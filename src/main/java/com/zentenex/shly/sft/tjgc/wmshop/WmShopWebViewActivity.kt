/*
 * Hosts one fixed shop page in a WMWebView and passes the activity's lifecycle, activity results
 * and permission results on to that view. onCreate binds the views, installs a state client and
 * starts the load, in that order. Both the hardware back key and the back view step back through
 * web history before leaving. The close view finishes the screen at once.
 */
package com.zentenex.shly.sft.tjgc.wmshop

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import com.web.library.groups.webviewsdk.core.WMWebView
import com.zentenex.shly.sft.tjgc.BaseActivity
import com.zentenex.shly.sft.tjgc.R

class WmShopWebViewActivity : BaseActivity() {

    private lateinit var back: LinearLayout
    private lateinit var close: LinearLayout
    private lateinit var mTitle: TextView
    /**
     * Kept nullable, so each forward below goes through ?. and does nothing when the view is null.
     */
    private var webView: WMWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initWebView()
        startLoad()
    }

    override fun onResume() {
        super.onResume()
        webView?.run { onResume() }
    }

    override fun onPause() {
        // The WebView is paused before super.onPause. In onResume it resumes after super.onResume.
        webView?.run { onPause() }
        super.onPause()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy runs.
        webView?.run { destroy() }
        super.onDestroy()
    }

    override fun onBackPressed() {
        webBack()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webView?.run { onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        webView?.run { onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    private fun initView() {
        back = findViewById(R.id.back)
        close = findViewById(R.id.close)
        webView = findViewById(R.id.webView)
        mTitle = findViewById(R.id.title)
        back.setOnClickListener { webBack() }
        close.setOnClickListener { finish() }
    }

    private fun initWebView() {
        // All four callbacks are empty. Progress, page titles and load events change nothing on
        // screen, and mTitle keeps its layout text.
        webView?.setWebStateClient(object : WMWebView.WMWebStateClient {
            override fun onProgressChanged(webView: WebView?, progress: Int) {
            }

            override fun onReceivedTitle(webView: WebView?, title: String?) {
            }

            override fun pageFinished(webView: WebView?, url: String?) {
            }

            override fun pageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            }
        })
    }

    private fun webBack() {
        // The test is false when webView is null, so back then finishes the screen. The !! below
        // runs only after a non-null check.
        if (webView?.canGoBack() == true) {
            webView!!.goBack()
        } else {
            finish()
        }
    }

    private fun startLoad() {
        // This URL is fixed, and it is loaded once each time onCreate runs.
        webView?.loadUrl("https://shop.example/bos/cms/SHOP_ID/0/PAGE_ID/design/index")
    }

    override fun getLayoutResId(): Int = R.layout.activity_wm_shop
}
