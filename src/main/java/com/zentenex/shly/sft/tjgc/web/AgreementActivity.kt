/*
 * Shows one agreement text, fetched from the server, inside a WebView. startActivity puts an
 * AgreementType into the intent. onCreate first binds the views and sets up the WebView, and only
 * then reads that type back. The type's desc becomes the title, and its value is the key passed to
 * HttpRequest.queryByKey. The HTML string that comes back is what the WebView renders.
 */
package com.zentenex.shly.sft.tjgc.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import com.lanlania.library.groups.common.util.L
import com.zentenex.shly.sft.tjgc.BaseActivity
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.enum_.AgreementType
import com.zentenex.shly.sft.tjgc.request.BaseResponse
import com.zentenex.shly.sft.tjgc.request.HttpRequest
import com.zentenex.shly.sft.tjgc.request.listener.CallBackListener

class AgreementActivity : BaseActivity() {

    /**
     * Tapping this layout closes the screen; there is no in-page back navigation here.
     */
    private lateinit var backLayout: FrameLayout
    private lateinit var title: TextView
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initData()
    }

    private fun initView() {
        backLayout = findViewById(R.id.backLayout)
        title = findViewById(R.id.title)
        webView = findViewById(R.id.webView)
        backLayout.setOnClickListener { finish() }
        initWebViewSettings()
    }

    /**
     * A load starts only when the extra exists and deserializes to an AgreementType; a missing or
     * foreign extra leaves both the title and the page empty.
     */
    private fun initData() {
        intent?.let {
            if (it.hasExtra(EXTRA_KEY_TYPE)) {
                val extraKeyType = it.getSerializableExtra(EXTRA_KEY_TYPE)
                if (extraKeyType is AgreementType) {
                    refreshData(extraKeyType)
                }
            }
        }
    }

    private fun initWebViewSettings() {
        webView.settings.apply {
            // JavaScript is enabled so that scripts inside the returned HTML can run.
            javaScriptEnabled = true
            builtInZoomControls = false// 禁用缩放
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    private fun refreshData(agreementType: AgreementType) {
        // The title is set before the request, so it still shows when the query fails.
        title.text = agreementType.desc
        HttpRequest.queryByKey(this, agreementType.value, object : CallBackListener<BaseResponse<String>> {
            // Failures are only logged here, after HttpCall's toast, so the page stays blank.
            override fun onFailure(method: String?, error: String?) {
                L.d("onFailure: $error")
            }

            override fun onSuccess(method: String?, content: BaseResponse<String>) {
                // The page loads only if the response reports success and data is non-null and
                // non-empty; any other case leaves the WebView blank without a message.
                if (content.isSuccess) {
                    content.data?.let {
                        if (it.isNotEmpty()) {
                            // Base64 keeps '#', '%' and non-ASCII text intact in the data URL.
                            webView.loadData(Base64.encodeToString(it.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
                        }
                    }
                }
            }
        })
    }

    /**
     * This layout must contain the backLayout, title and webView ids that initView looks up.
     */
    override fun getLayoutResId(): Int = R.layout.activity_webview

    companion object {
        /**
         * startActivity and initData both use this key, so the type passes from the caller to this
         * screen.
         */
        private const val EXTRA_KEY_TYPE = "agreementType"

        fun startActivity(context: Context, agreementType: AgreementType) {
            context.startActivity(Intent(context, AgreementActivity::class.java)
                    .apply { putExtra(EXTRA_KEY_TYPE, agreementType) })
        }
    }
}
