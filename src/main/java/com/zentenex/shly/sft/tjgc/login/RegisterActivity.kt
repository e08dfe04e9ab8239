/*
 * Registration screen that collects a phone number, a verification code, a password and its
 * confirmation, then posts them as a register request. Every edit in the four fields recomputes
 * whether all are non-empty and swaps the next button's background to match. A tap on next
 * validates the phone length, the password match and the policy checkbox, in that order, before
 * sending. Code requests share one countdown held in countDownDisposable: null means idle, a
 * successful send starts a 60-tick interval that relabels the button, and when it ends or is
 * disposed the button goes back to a reacquire label. The two agreement links in the policy text
 * open AgreementActivity.
 */
package com.zentenex.shly.sft.tjgc.login

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanlania.library.groups.autodispose.AutoDispose
import com.lanlania.library.groups.common.util.InputMethodUtil
import com.lanlania.library.groups.common.util.L
import com.lanlania.library.groups.wjson.WJSON
import com.zentenex.shly.sft.tjgc.BaseActivity
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.components.view.PhoneEditText
import com.zentenex.shly.sft.tjgc.components.view.TJPasswordTransformationMethod
import com.zentenex.shly.sft.tjgc.enity.UserInfo
import com.zentenex.shly.sft.tjgc.enum_.AgreementType
import com.zentenex.shly.sft.tjgc.login.util.LoginUtil
import com.zentenex.shly.sft.tjgc.request.BaseResponse
import com.zentenex.shly.sft.tjgc.request.HttpRequest
import com.zentenex.shly.sft.tjgc.request.listener.CallBackListener
import com.zentenex.shly.sft.tjgc.util.ToastUtil
import com.zentenex.shly.sft.tjgc.web.AgreementActivity
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * 注册界面
 */
class RegisterActivity : BaseActivity() {
    /**
     * Countdown length in seconds; intervalRange emits 1 through 60, so the button shows 59s down
     * to 0s.
     */
    private val MAX_TIME_VER_CODE = 60L

    // region view
    private lateinit var backLayout: FrameLayout
    private lateinit var phoneEditText: PhoneEditText
    private lateinit var verifyCodeEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var confirmPwdEditText: EditText
    private lateinit var nextTxtView: TextView
    private lateinit var verifyCodeBtn: TextView
    private lateinit var policyCheckbox: CheckBox
    private lateinit var privacyTv: TextView
    // endregion

    // region data
    private var countDownDisposable: Disposable? = null
    // endregion

    // region override
    override fun getLayoutResId() = R.layout.activity_register

    /**
     * initView must run before initEvent, because the listeners are attached to the views that
     * initView binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes any running interval and clears the field, so doOnNext stops writing to the
        // button of a destroyed screen.
        endCountDownTask()
    }
    // endregion

    // region click
    /**
     * 点击下一步
     */
    fun nextClick(view: View) {
        // 检测注册数据合法性
        if (!isNextEnable()) {
            // Returns with no message. The background only looks disabled and the button still
            // takes taps, so this guard repeats the emptiness rule.
            return
        }

        InputMethodUtil.hiddenSoftInput(this)

        // Only the raw length is checked: 10 characters fail, any 11 pass.
        if (phoneEditText.text?.toString()?.length != 11) {
            ToastUtil.showCenter("请输入正确手机号")
            return
        }
        // Compares plain text before Base64 encoding; "abc" against "abd" stops here.
        if (passwordEditText.text.toString() != confirmPwdEditText.text.toString()) {
            ToastUtil.showCenter("两次密码输入不一致")
            return
        }
        // Consent is checked last, so a bad phone number or a password mismatch is reported first.
        if (!policyCheckbox.isChecked) {
            ToastUtil.showCenter("请阅读并同意用户协议和隐私协议")
            return
        }

        requestRegister()
    }

    /**
     * 点击获取验证码
     */
    fun verifyCodeBtnClick(view: View) {
        // Checked before the countdown state, so a wrong number gets its toast even while a
        // countdown runs.
        if (phoneEditText.text?.toString()?.length != 11) {
            ToastUtil.showCenter("请输入正确手机号")
            return
        }
        // A new code can be requested only while no countdown is running. The toast and the
        // countdown wait for a successful answer, so after a failure the button can be tapped again.
        if (isCountDownEnd()) {
            requestSendCode()
        }
    }
    // endregion

    // region init
    private fun initView() {
        backLayout = findViewById(R.id.backLayout)
        phoneEditText = findViewById(R.id.phoneEditText)
        verifyCodeEditText = findViewById(R.id.verifyCodeEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        confirmPwdEditText = findViewById(R.id.confirmPwdEditText)
        nextTxtView = findViewById(R.id.nextTxtView)
        verifyCodeBtn = findViewById(R.id.verifyCodeBtn)
        policyCheckbox = findViewById(R.id.policyCheckbox)
        privacyTv = findViewById(R.id.privacyTv)

        // The link spans are built once; the text never changes afterwards.
        refreshPrivacyView()
        // Both password fields start masked by TJPasswordTransformationMethod; this file only ever
        // calls showOrHide with false.
        showOrHide(passwordEditText, false)
        showOrHide(confirmPwdEditText, false)
    }

    private fun initEvent() {
        // Closes the screen without any prompt; typed data is dropped.
        backLayout.setOnClickListener {
            finish()
        }
        // All four watchers only use afterTextChanged, calling changeNextEnable after each edit so
        // the background follows the current contents.
        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                changeNextEnable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        verifyCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                changeNextEnable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                changeNextEnable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        confirmPwdEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                changeNextEnable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
    }
    // endregion

    // region 数据以及UI
    private fun isCountDownEnd(): Boolean {
        // A null disposable is the idle state, and both endCountDownTask and changeToReacquire
        // restore it.
        return countDownDisposable == null
    }

    private fun startCountDownTask() {
        // Ends any earlier countdown first so two intervals never write to the same button.
        endCountDownTask()
        // Starts at 1 with no initial delay, ticking once a second for MAX_TIME_VER_CODE
        // emissions, then completes.
        countDownDisposable = Flowable.intervalRange(1L, MAX_TIME_VER_CODE, 0L, 1, TimeUnit.SECONDS)
            .`as`(AutoDispose.autoDispose(this))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // First tick 1 gives "59s", last tick 60 gives "0s"; the grey color is set again
                // on every tick.
                verifyCodeBtn.text = "${MAX_TIME_VER_CODE - it}s"
                verifyCodeBtn.setTextColor(ContextCompat.getColor(this, R.color.color_999999))
            }
            .doFinally {
                // Runs on completion, on error or on disposal, so every way out of the countdown
                // ends in the reacquire label.
                changeToReacquire()
            }
            .subscribe({}, {})
    }

    private fun changeToReacquire() {
        // Clears the field first; without that, the isCountDownEnd check in
        // changeVerifyCodeBtnStatus would fail and the label would stay on "0s".
        endCountDownTask()
        changeVerifyCodeBtnStatus()
    }

    private fun changeVerifyCodeBtnStatus() {
        // Relabels only when idle, so a countdown that is still running keeps its seconds text.
        if (isCountDownEnd()) {
            verifyCodeBtn.text = "重新获取"
            verifyCodeBtn.setTextColor(ContextCompat.getColor(this, R.color.color_528D3B))
        }
    }

    private fun endCountDownTask() {
        countDownDisposable?.dispose()
        countDownDisposable = null
    }

    private fun changeNextEnable() {
        val enable = isNextEnable()
        val bg = if (enable) {
            ContextCompat.getDrawable(this, R.drawable.rounded_green_shape)
        } else {
            ContextCompat.getDrawable(this, R.drawable.rounded_green_disable_shape)
        }
        // mutate() gives this view its own drawable state, so changes to it don't reach other
        // users of the same resource.
        nextTxtView.background = bg?.mutate()
    }

    /**
     * 注册下一步按钮是否可以点击判断
     */
    private fun isNextEnable(): Boolean {
        // Only emptiness is checked here; the length, the match and the consent are left to
        // nextClick.
        val phone = phoneEditText.text?.toString()
        if (phone.isNullOrEmpty()) {
            return false
        }
        val verifyCode = verifyCodeEditText.text?.toString()
        if (verifyCode.isNullOrEmpty()) {
            return false
        }
        val password = passwordEditText.text?.toString()
        if (password.isNullOrEmpty()) {
            return false
        }
        val confirmPwd = confirmPwdEditText.text?.toString()
        if (confirmPwd.isNullOrEmpty()) {
            return false
        }
        return true
    }

    private fun refreshPrivacyView() {
        //设置隐私协议点击
        privacyTv.movementMethod = LinkMovementMethod.getInstance()
        // The span offsets below depend on this exact text: 《用户协议》 covers indexes 5 to 10 and
        // 《隐私协议》 covers 11 to 16, 17 characters in all.
        val privacySpan = SpannableString("阅读并同意《用户协议》《隐私协议》")
        val userAgreementSpan = object : ClickableSpan() {
            // Gives the link text the theme green without an underline; the second span uses the
            // same style.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#528D3B")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                userAgreementClick()
            }
        }
        val privacyPolicySpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#528D3B")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                privacyPolicyClick()
            }
        }
        // End offsets are exclusive, so 5..11 and 11..17 touch but don't overlap. Changing the
        // text means recounting both.
        privacySpan.setSpan(userAgreementSpan, 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacySpan.setSpan(privacyPolicySpan, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A transparent highlight color means tapping a link leaves no tinted background.
        privacyTv.highlightColor = Color.TRANSPARENT
        privacyTv.text = privacySpan
    }

    private fun showOrHide(edit: EditText, isShow: Boolean) {
        // Saves the cursor position, because swapping the transformation method can move it; it is
        // restored at the end.
        val index = edit.selectionStart
        if (isShow) {
            edit.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            edit.transformationMethod = TJPasswordTransformationMethod.getInstance()
        }
        edit.setSelection(index)
    }

    /**
     * 用户协议
     */
    private fun userAgreementClick() {
        // Opens the agreement page with the user-agreement type; the privacy link below uses the
        // privacy type.
        AgreementActivity.startActivity(this, AgreementType.AGREEMENT_TYPE_USER)
    }

    /**
     * 隐私政策
     */
    private fun privacyPolicyClick() {
        AgreementActivity.startActivity(this, AgreementType.AGREEMENT_TYPE_PRIVACY)
    }
    // endregion

    // region http
    private fun requestRegister() {
        // Both passwords are sent, even though nextClick has already made sure they are equal.
        val params = hashMapOf<String, Any>().apply {
            put("mobile", phoneEditText.text.toString())
            put("code", verifyCodeEditText.text.toString())
            // Encodes the bytes in standard Base64 with NO_WRAP, so there is no line break; for
            // example "abc" becomes "YWJj".
            put("pwd", String(Base64.encode(passwordEditText.text.toString().toByteArray(), Base64.NO_WRAP)))
            put("pwd2", String(Base64.encode(confirmPwdEditText.text.toString().toByteArray(), Base64.NO_WRAP)))
        }
        HttpRequest.register(this, params, object : CallBackListener<BaseResponse<UserInfo>> {
            override fun onSuccess(method: String?, content: BaseResponse<UserInfo>) {
                // Logs the response data for every answer, whether it succeeds or not.
                L.d("onSuccess: ${WJSON.toJSONString(content.data)}")
                // When the response is not a success, HttpCall has already shown its message.
                if (content.isSuccess) {
                    // Hands the whole response to LoginUtil, and only when it reports success.
                    LoginUtil.doLoginSuccess(content)
                }
            }

            override fun onFailure(method: String?, error: String?) {
                // A transport failure is only logged here; this listener shows no toast.
                L.d("onFailure: $error")
            }
        })
    }

    private fun requestSendCode() {
        // "MOBILE_REGISTER" is the code type sent with the phone number; the number is sent as
        // typed.
        HttpRequest.sendCode(this, phoneEditText.text.toString(), "MOBILE_REGISTER", object : CallBackListener<BaseResponse<Any>> {
            override fun onSuccess(method: String?, content: BaseResponse<Any>) {
                L.d("onSuccess: ${WJSON.toJSONString(content.data)}")
                if (content.isSuccess) {
                    ToastUtil.showCenter("验证码已发送")
                    // The countdown starts only after a successful send, so a failed request
                    // leaves the button idle and tappable.
                    startCountDownTask()
                }
            }

            override fun onFailure(method: String?, error: String?) {
                // Nothing changes on failure; countDownDisposable stays null, so the user can tap
                // to request again.
                L.d("onFailure: $error")
            }
        })
    }
    // endregion
}
