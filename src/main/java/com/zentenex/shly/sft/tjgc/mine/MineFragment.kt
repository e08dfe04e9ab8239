/*
 * Shows the account panel and switches it between logged-in and logged-out states. onCreateView
 * calls initView, which binds the views, sizes the title bar and ad image, sets the title font and
 * wires the click and LogoutEvent handlers. refresh runs on every resume, whenever the fragment is
 * shown again, and on each LogoutEvent; it reads LoginUtil.hasLogin and either reveals the account
 * rows and fetches user info from the server or hides them. The logout click asks the server first
 * and clears local login only on a successful reply; LoginUtil.logout then posts the LogoutEvent
 * that refreshes this panel.
 */
package com.zentenex.shly.sft.tjgc.mine

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanlania.library.groups.common.rxbus.IRxBusCallback
import com.lanlania.library.groups.common.rxbus.RxBus
import com.lanlania.library.groups.common.util.DensityUtil
import com.lanlania.library.groups.common.util.L
import com.lanlania.library.groups.wjson.WJSON
import com.zentenex.shly.sft.tjgc.BaseFragment
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.enity.UserInfo
import com.zentenex.shly.sft.tjgc.login.LoginActivity
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.request.BaseResponse
import com.zentenex.shly.sft.tjgc.request.HttpRequest
import com.zentenex.shly.sft.tjgc.request.listener.CallBackListener
import com.zentenex.shly.sft.tjgc.rxbus.event.LogoutEvent

class MineFragment: BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView = inflater.inflate(R.layout.fragment_mine_layout, container, false)
        initView(contentView)
        return contentView
    }

    override fun onResume() {
        super.onResume()
        L.d("MainActivity---MineFragment--onResume")
        // Refreshing on every resume picks up a login made in LoginActivity once the user comes
        // back here.
        refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        L.d("MainActivity---MineFragment--onHiddenChanged--isHidden: " + hidden)
        // Show and hide through a FragmentTransaction do not trigger onResume, so the panel is
        // refreshed here when it becomes visible again.
        if (!hidden) {
            refresh()
        }
    }


    /**
     * Status bar height in pixels, added to the title bar's top margin.
     */
    private var statusBarHeight: Int = 0

    private lateinit var titleBar: RelativeLayout
    private lateinit var title: TextView
    private lateinit var logoutLayout: LinearLayout
    private lateinit var userLayout: LinearLayout
    private lateinit var phoneTxt: TextView

    private lateinit var memberNoTxt: TextView
    private lateinit var ventureValueTxt: TextView
    private lateinit var scoreLayout: LinearLayout
    private lateinit var scoreTxt: TextView


    private lateinit var advertisingImg: ImageView

    /**
     * The lateinit views are assigned here; onCreateView runs before onResume, so refresh never
     * reads them unset.
     */
    private fun initView(contentView: View) {

        titleBar = contentView.findViewById(R.id.titleBar)
        title = contentView.findViewById(R.id.title)
        logoutLayout = contentView.findViewById(R.id.logoutLayout)
        userLayout = contentView.findViewById(R.id.userLayout)
        phoneTxt = contentView.findViewById(R.id.phoneTxt)
        memberNoTxt = contentView.findViewById(R.id.memberNoTxt)
        ventureValueTxt = contentView.findViewById(R.id.ventureValueTxt)
        scoreLayout = contentView.findViewById(R.id.scoreLayout)
        scoreTxt = contentView.findViewById(R.id.scoreTxt)
        advertisingImg = contentView.findViewById(R.id.advertisingImg)
        statusBarHeight = DensityUtil.getStatusBarHeight()
        // When no positive height is reported, 44dp is used instead.
        if(statusBarHeight <= 0) {
            statusBarHeight =  DensityUtil.dp2px(44f)
        }
        calculateTitleBarMargin()
        calculateAdBgWh()
        this.initFonts()
        initEvent()
    }

    private fun initFonts() {
        // Skipped when there is no context; if the font cannot be loaded, the title keeps its
        // default typeface.
        context?.assets?.let {
            try {
                val mTypeface = Typeface.createFromAsset(it, "fonts/AlimamaShuHeiTi-Bold.ttf")
                title.typeface = mTypeface
            } catch (e: Exception) { }
        }
    }

    private fun refresh() {
        val hasLogin = LoginUtil.hasLogin()
        // The account rows become visible at once, but their texts keep their previous values
        // until requestUserInfo's reply fills them.
        if(hasLogin) {
            logoutLayout.visibility = View.VISIBLE
            memberNoTxt.visibility = View.VISIBLE
            ventureValueTxt.visibility = View.VISIBLE
            scoreLayout.visibility = View.VISIBLE

            requestUserInfo()
        }else {
            phoneTxt.text = "点击登录"
            logoutLayout.visibility = View.GONE
            memberNoTxt.visibility = View.GONE
            ventureValueTxt.visibility = View.GONE
            scoreLayout.visibility = View.GONE
        }

    }

    private fun initEvent() {
        logoutLayout.setOnClickListener {
            logout()
        }

        userLayout.setOnClickListener {
            // Only a logged-out user is sent to LoginActivity; for a logged-in user the click does
            // nothing.
            if(!LoginUtil.hasLogin()) {
                val intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
            }
        }

        // The fragment is passed as the lifecycle owner, and each LogoutEvent reruns refresh,
        // which then takes the logged-out branch.
        RxBus.registerCommonBindLifecycle<LogoutEvent>(LogoutEvent::class.java,
            this,
            object : IRxBusCallback<LogoutEvent> {
                override fun receive(rxBusEvent: LogoutEvent) {
                    refresh()
                }
            })
    }


    private fun calculateTitleBarMargin() {
        val layoutParams = titleBar.layoutParams
        // Only LinearLayout parameters are changed. Example: a 72px status bar plus 13dp at
        // density 3 (39px) gives a 111px top margin.
        if(layoutParams is LinearLayout.LayoutParams) {
            layoutParams.topMargin = DensityUtil.dp2px(13f) + statusBarHeight
        }
    }

    private fun calculateAdBgWh() {
        val layoutParams = advertisingImg.layoutParams

        if(layoutParams is LinearLayout.LayoutParams) {
            // Example at density 3 on a 1080px screen: width is 1080 − 120 = 960, and height is
            // 960 / 0.6146789 ≈ 1561.8, truncated to 1561.
            val realWidth = DensityUtil.getScreenWidth() - DensityUtil.dp2px(40f)
            layoutParams.width = realWidth
            layoutParams.height = (realWidth / 0.6146789f).toInt()
        }
    }

    private fun logout() {
        HttpRequest.logout(this, object : CallBackListener<BaseResponse<Any>> {
            override fun onSuccess(method: String?, content: BaseResponse<Any>) {
                // Local login is cleared only when the server reports success; an unsuccessful
                // reply or a failure leaves the user logged in.
                if(content.isSuccess) {
                    LoginUtil.logout()
                }
            }

            override fun onFailure(method: String?, error: String?) {

            }
        })
    }

    private fun requestUserInfo() {
        HttpRequest.getUserInfo(this, object : CallBackListener<BaseResponse<UserInfo>> {
            override fun onSuccess(method: String?, content: BaseResponse<UserInfo>) {
                L.d("onSuccess: " + WJSON.toJSONString(content.data))
                // Texts change only for a successful reply with data. The venture-value line is
                // set to the same fixed text every time, whatever the data holds.
                if(content.isSuccess) {
                    val data = content.data
                    if(data != null) {
                        phoneTxt.text = data.mobile
                        memberNoTxt.text = "会员编号：" + data.memberNo
                        ventureValueTxt.text = "创业值：敬请期待"
                        scoreTxt.text = data.score
                    }
                }
            }

            override fun onFailure(method: String?, error: String?) {
                L.d("onFailure: " + error)
            }
        })
    }
}
