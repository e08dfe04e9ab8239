/*
 * Home tab screen that sizes its background, title and two entry cards from the screen dimensions,
 * then shows today's reward-ad watch progress to logged-in users. onCreateView inflates the layout
 * and runs initView, which binds every view field, resolves the status bar height, lays out the
 * views, loads the title font, and wires the clicks and the logout subscription. refresh is the
 * single place that toggles the progress text and fetches the count. It runs on resume, when the
 * fragment becomes visible again, and on logout. Both entry cards send logged-out users to
 * LoginActivity; otherwise one shows a cached rewarded video and the other opens the shop web
 * view.
 */
package com.zentenex.shly.sft.tjgc.home

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.kc.openset.OSETVideoListener
import com.kc.openset.ad.OSETRewardVideoCache
import com.lanlania.library.groups.common.rxbus.IRxBusCallback
import com.lanlania.library.groups.common.rxbus.RxBus
import com.lanlania.library.groups.common.util.DensityUtil
import com.lanlania.library.groups.common.util.L
import com.lanlania.library.groups.wjson.WJSON
import com.zentenex.shly.sft.tjgc.BaseFragment
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.enity.WatchRecordDto
import com.zentenex.shly.sft.tjgc.login.LoginActivity
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.request.BaseResponse
import com.zentenex.shly.sft.tjgc.request.HttpRequest
import com.zentenex.shly.sft.tjgc.request.listener.CallBackListener
import com.zentenex.shly.sft.tjgc.rxbus.event.LogoutEvent
import com.zentenex.shly.sft.tjgc.util.TJViewUtil
import com.zentenex.shly.sft.tjgc.wmshop.WmShopWebViewActivity

class HomeFragment: BaseFragment() {

    /**
     * Assigned only in initView, so every lateinit view field throws if touched before
     * onCreateView has run.
     */
    private lateinit var title: TextView
    private lateinit var watchRecordTxt: TextView
    private lateinit var bgAdImg: ImageView
    private lateinit var bgShopImg: ImageView
    private lateinit var bgImg: ImageView
    private lateinit var adEntranceLayout: FrameLayout
    private lateinit var shopEntranceLayout: FrameLayout
    /**
     * Status bar height in pixels, used as the base for the title's top margin; set in initView
     * before the layout calculations read it.
     */
    private var statusBarHeight = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container, since the fragment manager attaches it;
        // fields are bound here so onResume can use them.
        return inflater.inflate(R.layout.fragment_home_layout, container, false).apply {
            initView(this)
        }
    }

    override fun onResume() {
        super.onResume()
        L.d("MainActivity---HomeFragment--onResume")
        // Runs on every resume, so the progress text reflects the current login state and a fresh
        // count each time the screen returns.
        refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        L.d("MainActivity---HomeFragment--onHiddenChanged: $hidden")
        // Fragments switched with hide/show get no onResume, so becoming visible again triggers
        // the same refresh.
        if (!hidden) refresh()
    }

    private fun initView(view: View) {
        view.let {
            bgImg = it.findViewById(R.id.bgImg)
            title = it.findViewById(R.id.title)
            watchRecordTxt = it.findViewById(R.id.watchRecordTxt)
            bgAdImg = it.findViewById(R.id.bgAdImg)
            bgShopImg = it.findViewById(R.id.bgShopImg)
            adEntranceLayout = it.findViewById(R.id.adEntranceLayout)
            shopEntranceLayout = it.findViewById(R.id.shopEntranceLayout)
            statusBarHeight = DensityUtil.getStatusBarHeight()
            // Fallback when the height cannot be read: 44dp, e.g. 132px at density 3.
            if (statusBarHeight <= 0) statusBarHeight = DensityUtil.dp2px(44f)
            // Must come after statusBarHeight is set, since the title margin is derived from it.
            calculateBgWh()
            calculateCardBgWh()
            initFonts()
            initEvent()
        }
    }

    private fun refresh() {
        val hasLogin = LoginUtil.hasLogin()
        // Logged-out users get no request; the progress line is hidden and keeps whatever text it
        // last showed.
        if (hasLogin) {
            watchRecordTxt.visibility = View.VISIBLE
            requestWatchRecordCount()
        } else {
            watchRecordTxt.visibility = View.GONE
        }
    }

    private fun initFonts() {
        context?.let {
            it.assets?.let { ass ->
                try {
                    val typeface: Typeface = Typeface.createFromAsset(ass, "fonts/AlimamaShuHeiTi-Bold.ttf")
                    title.typeface = typeface
                } catch (e: Exception) {}
            }
        }
    }

    private fun initEvent() {
        adEntranceLayout.setOnClickListener {
            jumpToRewardAd()
        }

        shopEntranceLayout.setOnClickListener {
            jumpToShop()
        }

        // The subscription is tied to this fragment's lifecycle, so it is never removed by hand; a
        // logout event hides the progress text through refresh.
        RxBus.registerCommonBindLifecycle(LogoutEvent::class.java, this, object: IRxBusCallback<LogoutEvent> {
            override fun receive(event: LogoutEvent) {
                refresh()
            }
        })
    }

    private fun calculateBgWh() {
        val screenWidth: Float = DensityUtil.getScreenWidth().toFloat()
        // Keeps a 3:4 width-to-height ratio, e.g. a 1080px wide screen gives a 1440px tall
        // background.
        val bgHeight: Float = screenWidth / 0.75f
        val bgLps = bgImg.layoutParams
        bgLps?.width = screenWidth.toInt()
        bgLps?.height = bgHeight.toInt()

        val titleLps = title.layoutParams
        if (titleLps is RelativeLayout.LayoutParams) {
            // Applied only when the title sits in a RelativeLayout; it places the title 13dp below
            // the status bar.
            titleLps.topMargin = statusBarHeight + DensityUtil.dp2px(13f)
        }
    }

    private fun calculateCardBgWh() {
        val adEntranceLayoutLps = adEntranceLayout.layoutParams
        if (adEntranceLayoutLps is RelativeLayout.LayoutParams) {
            // The top margin is a fixed fraction of the full screen height, e.g. 2400 × 0.27339903
            // ≈ 656px.
            adEntranceLayoutLps.topMargin = (DensityUtil.getScreenHeight() * 0.27339903f).toInt()
        }
        TJViewUtil.measureView(adEntranceLayout)
        // Cards span the screen width less 40dp in total, e.g. 1080 − 120 = 960px at density 3.
        val realWidth = DensityUtil.getScreenWidth() - DensityUtil.dp2px(40f)
        val cardWidth = realWidth.toFloat()
        // Height follows a fixed card aspect ratio: 960 / 2.09375 ≈ 458.5, truncated to 458px.
        // Both card backgrounds get the same size.
        val cardHeight = cardWidth / 2.09375f
        val bgAdLps = bgAdImg.layoutParams
        bgAdLps?.width = realWidth
        bgAdLps?.height = cardHeight.toInt()
        val bgShopLps = bgShopImg.layoutParams
        bgShopLps?.width = realWidth
        bgShopLps?.height = cardHeight.toInt()
    }

    private fun jumpToRewardAd() {
        if (!LoginUtil.hasLogin()) {
            startActivity(Intent(context, LoginActivity::class.java))
            return
        }
        // The listener is set on the shared cache instance right before showAd. Every callback
        // only logs, so no reward result reaches this screen.
        OSETRewardVideoCache.getInstance().setOSETVideoListener(object : OSETVideoListener {
            override fun onError(code: String?, message: String?) {
                L.e("JLSP---onError: $code --- $message")
            }

            override fun onClick() {
                L.e("JLSP---onClick: ")
            }

            override fun onClose(key: String?) {
                L.e("JLSP---onClose: $key")
            }

            override fun onLoad() {
                L.e("JLSP---onLoad: ")
            }

            override fun onReward(key: String?, arg: Int) {
                L.e("JLSP---onReward: $key--$arg")
            }

            override fun onShow(key: String?) {
                L.e("JLSP---onShow: $key")
            }

            override fun onVideoEnd(key: String?) {
                L.e("JLSP---onVideoEnd: $key")
            }

            override fun onVideoStart() {
                L.e("JLSP---onVideoStart: ")
            }
        }).showAd(activity)
    }

    private fun jumpToShop() {
        if (!LoginUtil.hasLogin()) {
            startActivity(Intent(context, LoginActivity::class.java))
            return
        }
        startActivity(Intent(context, WmShopWebViewActivity::class.java))
    }

    private fun requestWatchRecordCount() {
        // Passes this fragment to the request; the result updates the text only when the response
        // reports success and carries data.
        HttpRequest.watchRecordCount(this, object: CallBackListener<BaseResponse<WatchRecordDto>> {
            override fun onSuccess(method: String?, content: BaseResponse<WatchRecordDto>) {
                L.d("onSuccess: " + WJSON.toJSONString(content.data))
                content.let {
                    if (it.isSuccess()) {
                        it.data?.let { record ->
                            // 观看次数最多显示为 6
                            val watchCount = if (record.watchCount != null) {
                                /**
                                 * Counts above 6 are clamped, e.g. 8 with maxCount 10 reads 6/10;
                                 * the max falls back to 6 independently of the count.
                                 */
                                if (record.watchCount!! <= 6) record.watchCount else 6
                            } else {
                                6
                            }
                            watchRecordTxt.text = "今日广告观看进度：$watchCount/${record.maxCount ?: 6}"
                        }
                    }
                }
            }
            override fun onFailure(method: String?, error: String?) {
                // Failure only logs, leaving the previous progress text in place.
                L.d("onFailure: $error")
            }
        })
    }
}
