/*
 * Runs a phone-and-password login screen: views are bound once in initView, then initEvent
 * attaches click handlers and text watchers that keep the submit button's background and the
 * password eye icon in step with the inputs. The submit handler nextClick validates the phone
 * length and the agreement checkbox before requestLogin sends the credentials through
 * HttpRequest.login. On a response flagged as successful, handling passes to
 * LoginUtil.doLoginSuccess. A clickable agreement line opens the user or privacy agreement through
 * AgreementActivity, and other links start the register and password-change screens.
 */
package com.zentenex.shly.sft.tjgc.login

import android.content.Intent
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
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

class LoginActivity : BaseActivity() {

    private lateinit var backLayout: FrameLayout
    private lateinit var phoneEditText: PhoneEditText
    private lateinit var passwordEditText: EditText
    private lateinit var changePwdState: ImageView
    private lateinit var nextTxtView: TextView
    private lateinit var registerView: LinearLayout
    private lateinit var forgetPwd: TextView
    private lateinit var policyCheckbox: CheckBox
    private lateinit var privacyTv:TextView
    /**
     * Starts false, so the password begins masked; only changePasswordVisible flips it, and
     * showOrHide applies it.
     */
    private var isPasswordShow = false

    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    /**
     * initView must run before initEvent, because initEvent reads the lateinit view fields and
     * would throw UninitializedPropertyAccessException if they were still unassigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initEvent()
    }

    private fun initView() {
        backLayout = findViewById(R.id.backLayout)
        phoneEditText = findViewById(R.id.phoneEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        changePwdState = findViewById(R.id.changePwdState)
        nextTxtView = findViewById(R.id.nextTxtView)
        registerView = findViewById(R.id.registerView)
        forgetPwd = findViewById(R.id.forgetPwd)
        policyCheckbox = findViewById(R.id.policyCheckbox)
        privacyTv = findViewById(R.id.privacyTv)

        // Runs after privacyTv is bound above, since it writes to that view.
        refreshPrivacyView()
    }

    private fun initEvent() {
        backLayout.setOnClickListener { finish() }
        changePwdState.setOnClickListener { changePasswordVisible() }
        registerView.setOnClickListener { toRegister() }
        forgetPwd.setOnClickListener { forgetPwd() }
        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Each edit to the phone field re-evaluates isNextEnable, so the button background
            // reflects both fields after every keystroke.
            override fun afterTextChanged(editable: Editable?) {
                changeNextEnable()
            }
        })

        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Password edits also hide the eye icon when the field becomes empty and show it again
            // once any character is typed.
            override fun afterTextChanged(editable: Editable?) {
                changeNextEnable()
                changePasswordIconVisible()
            }
        })

        // Applies the initial masked state, because the eye icon and button background otherwise
        // change only after a text edit.
        showOrHide(isPasswordShow)
    }

    /**
     * The View parameter is unused; checks run in order, with empty fields, then phone length,
     * then the checkbox, and the first failure stops before any request is sent.
     */
    fun nextClick(view: View) {
        if (!isNextEnable()) {
            return
        }
        InputMethodUtil.hiddenSoftInput(this)
        val phoneStr = phoneEditText.text.toString()
        // Length is counted on the raw text, so a 10-character entry shows the toast and sends
        // nothing, while exactly 11 characters passes.
        if (phoneStr.length != 11) {
            ToastUtil.showCenter("请输入正确手机号")
            return
        }

        if (!policyCheckbox.isChecked){
            ToastUtil.showCenter("请阅读并同意用户协议和隐私协议")
            return
        }

        requestLogin()
    }

    private fun changePasswordVisible() {
        isPasswordShow = !isPasswordShow
        showOrHide(isPasswordShow)
        // mutate() gives this view its own drawable copy, so later changes to it do not reach
        // other users of the same resource.
        val drawable = ContextCompat.getDrawable(
            this, if (isPasswordShow)
                R.drawable.icon_pwd_show
            else
                R.drawable.icon_pwd_hide
        )?.mutate()
        changePwdState.setImageDrawable(drawable)
    }

    private fun changePasswordIconVisible() {
        val passwordStr = passwordEditText.text.toString()
        // GONE rather than INVISIBLE, so the icon takes no layout space while the field is empty.
        changePwdState.visibility = if (passwordStr.isNotEmpty())
            View.VISIBLE
        else
            View.GONE
    }

    private fun changeNextEnable() {
        val drawable = ContextCompat.getDrawable(
            this, if (isNextEnable())
                R.drawable.rounded_green_shape
            else
                R.drawable.rounded_green_disable_shape
        )?.mutate()
        nextTxtView.background = drawable
    }

    /**
     * Only checks that both fields are non-empty; the stricter phone and checkbox rules live in
     * nextClick.
     */
    private fun isNextEnable(): Boolean {
        val phoneStr = phoneEditText.text.toString()
        if (phoneStr.isEmpty()) {
            return false
        }
        val passwordStr = passwordEditText.text.toString()
        if (passwordStr.isEmpty()) {
            return false
        }

        return true
    }

    private fun showOrHide(isShow: Boolean) {
        val selectionStart: Int = passwordEditText.selectionStart
        if (isShow) {
            passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            passwordEditText.transformationMethod = TJPasswordTransformationMethod.getInstance()
        }
        passwordEditText.setSelection(selectionStart)
    }

    private fun toRegister() {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    private fun forgetPwd() {
        startActivity(Intent(this, ChangePwdActivity::class.java))
    }

    private fun refreshPrivacyView() {
        // Without LinkMovementMethod the TextView does not dispatch taps to the ClickableSpan
        // objects, so onClick would never run.
        privacyTv.movementMethod = LinkMovementMethod.getInstance()

        val privacySpan = SpannableString("阅读并同意《用户协议》《隐私协议》")
        val userSpan: ClickableSpan = object : ClickableSpan() {
            // Both spans draw in the same fixed color with no underline, overriding the default
            // link style.
            override fun updateDrawState(textPaint: TextPaint) {
                super.updateDrawState(textPaint)
                textPaint.color = Color.parseColor("#528D3B")
                textPaint.isUnderlineText = false
            }

            override fun onClick(view: View) {
                userAgreementClick()
            }
        }
        val policySpan: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(textPaint: TextPaint) {
                super.updateDrawState(textPaint)
                textPaint.color = Color.parseColor("#528D3B")
                textPaint.isUnderlineText = false
            }

            override fun onClick(view: View) {
                privacyPolicyClick()
            }
        }
        // Offsets count characters: the 5-character prefix takes indices 0–4, the first bracketed
        // title takes 5–10, and the second takes 11–16, so the end of 17 equals the string's
        // length; changing the text requires changing these offsets too.
        privacySpan.setSpan(userSpan, 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacySpan.setSpan(policySpan, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A transparent highlight stops the tapped link from showing a colored background.
        privacyTv.highlightColor = Color.TRANSPARENT
        privacyTv.text = privacySpan
    }

    private fun userAgreementClick() {
        AgreementActivity.startActivity(this, AgreementType.AGREEMENT_TYPE_USER)
    }

    private fun privacyPolicyClick() {
        AgreementActivity.startActivity(this, AgreementType.AGREEMENT_TYPE_PRIVACY)
    }

    private fun requestLogin() {
        val params = HashMap<String, Any>()
        params["mobile"] = phoneEditText.text.toString()
        // The password is sent as Base64 of its UTF-8 bytes, the Kotlin default for toByteArray;
        // NO_WRAP keeps line breaks out of the encoded value.
        params["pwd"] = String(
            Base64.encode(
                passwordEditText.text.toString().toByteArray(),
                Base64.NO_WRAP
            )
        )
        HttpRequest.login(this, params, object :
            CallBackListener<BaseResponse<UserInfo>> {
            override fun onSuccess(method: String?, content: BaseResponse<UserInfo>) {
                L.d("onSuccess: ".plus(WJSON.toJSONString(content.data)))
                // A response can reach onSuccess yet carry isSuccess false; in that case only the
                // log line above runs and the user sees no message.
                if (content.isSuccess) {
                    LoginUtil.doLoginSuccess(content)
                }
            }

            // Transport failures are only logged; nothing is shown to the user and the screen
            // stays as it was.
            override fun onFailure(method: String?, error: String?) {
                L.d("onFailure: ".plus(error))
            }

        })
    }
}
