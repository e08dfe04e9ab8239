/*
 * A password change screen that verifies a phone number with an SMS code. Four text watchers
 * recolour the next button whenever any field changes. The code button sends a "CHANGE_PWD" code
 * request, and only a successful reply starts a 60-second countdown. That countdown's Disposable
 * is kept in countDownDisposable and doubles as the "countdown running" flag. The next button
 * checks the inputs, sends both passwords Base64-encoded and passes a successful response to
 * LoginUtil.doLoginSuccess.
 */
package com.zentenex.shly.sft.tjgc.login

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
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

import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * 修改密码页面
 */
class ChangePwdActivity:BaseActivity() {
    /**
     * Serves both as the number of timer ticks and as the base the label counts down from, so
     * changing it changes both together.
     */
    private val MAX_TIME_VER_CODE = 60L//获取验证码倒计时时间（秒）

    private lateinit var backLayout: FrameLayout//返回按钮
    private lateinit var phoneEditText: PhoneEditText//手机号码
    private lateinit var verifyCodeEditText:EditText//验证码
    private lateinit var passwordEditText: EditText//密码
    private lateinit var confirmPwdEditText: EditText//确认密码
    private lateinit var nextTxtView: TextView//下一步
    private lateinit var verifyCodeBtn: TextView//获取验证码
    private lateinit var policyCheckbox: CheckBox//是否同意协议
    private lateinit var privacyTv: TextView//隐私协议

    /**
     * Non-null exactly while a countdown is active; isCountDownEnd treats null as "no countdown",
     * so every path that stops the timer must also clear this field.
     */
    private var countDownDisposable:Disposable?=null//定义 timer

    override fun getLayoutResId(): Int {
        return R.layout.activity_change_pwd
    }

    /**
     * initView must run before initEvent, because initEvent attaches listeners to the lateinit
     * views that initView assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initView()
        initEvent()
    }

    /**
     * 下一步：校验输入后修改密码
     * @param view 按钮
     */
    fun nextClick(view:View){
        // The button is never disabled, only given a different background, so taps still arrive
        // with empty fields and are dropped here without a message.
        if (!isNextEnable()){
            return
        }

        InputMethodUtil.hiddenSoftInput(this)

        val phone = phoneEditText.text?.toString()
        // Only the length is checked, so any 11 characters pass; an empty or 10-character entry
        // shows the toast and stops here.
        if (phone==null || phone.length!=11){
            ToastUtil.showCenter("请输入正确手机号")
            return
        }

        val pwd =passwordEditText.text.toString()
        val pwd2 =confirmPwdEditText.text.toString()
        // The comparison is exact and case-sensitive, so "abc" and "abc " count as different.
        if (pwd!=pwd2){
            ToastUtil.showCenter("两次密码输入不一致")
            return
        }

        if (!policyCheckbox.isChecked){
            ToastUtil.showCenter("请阅读并同意用户协议和隐私协议")
            return
        }
        //修改密码
        requestChangePwd()
    }

    /**
     * 获取验证码
     * @param view 按钮
     */
    fun verifyCodeBtnClick(view: View){
        // Same 11-character rule as nextClick, checked before any network call is made.
        val phone = phoneEditText.text?.toString()
        if (phone==null || phone.length!=11){
            ToastUtil.showCenter("请输入正确手机号")
            return
        }

        // While the countdown runs, taps do nothing. The toast and the countdown wait until sendCode
        // succeeds.
        if (isCountDownEnd()){
            //开始获取验证码
            requestSendCode()
        }
    }

    private fun initView(){
        backLayout=findViewById(R.id.backLayout)
        phoneEditText=findViewById(R.id.phoneEditText)
        verifyCodeEditText=findViewById(R.id.verifyCodeEditText)
        passwordEditText=findViewById(R.id.passwordEditText)
        confirmPwdEditText=findViewById(R.id.confirmPwdEditText)
        nextTxtView=findViewById(R.id.nextTxtView)
        verifyCodeBtn=findViewById(R.id.verifyCodeBtn)
        policyCheckbox=findViewById(R.id.policyCheckbox)
        privacyTv=findViewById(R.id.privacyTv)


        refreshPrivacyView()
        // Both password fields start masked with the custom transformation; nothing here calls
        // showOrHide with true.
        showOrHide(passwordEditText,false)
        showOrHide(confirmPwdEditText,false)
    }

    private fun initEvent(){
        backLayout.setOnClickListener { finish() }
        // All four watchers do the same thing: after any edit they recompute whether every field
        // is non-empty and swap the next button's background.
        phoneEditText.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                changeNextEnable()
            }
        })

        verifyCodeEditText.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                changeNextEnable()
            }
        })

        passwordEditText.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                changeNextEnable()
            }
        })
        confirmPwdEditText.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                changeNextEnable()
            }
        })
    }

    /**
     * Reads the flag kept by startCountDownTask and endCountDownTask rather than asking the
     * Disposable whether it is disposed.
     */
    private fun isCountDownEnd():Boolean{
        return countDownDisposable==null
    }

    private fun startCountDownTask(){
        // Clears any earlier timer first, so a second successful send restarts the countdown
        // instead of running two timers at once.
        endCountDownTask()

        // intervalRange(1, 60, 0, 1, SECONDS) emits 1, 2, …, 60: the first value at once, then one
        // per second, and completes after the 60th.
        countDownDisposable=Flowable.intervalRange(1L,MAX_TIME_VER_CODE,0L,1L,TimeUnit.SECONDS)
            .`as`(AutoDispose.autoDispose(this))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // For a tick value of 1 the label reads "59s"; the last tick, 60, reads "0s".
                verifyCodeBtn.text=(MAX_TIME_VER_CODE-it).toString()+"s"
                verifyCodeBtn.setTextColor(ContextCompat.getColor(this,R.color.color_999999))
            }
            .doFinally {
                // doFinally runs when the stream completes, fails or is cancelled, so the button
                // is reset however the timer ends.
                changeToReacquire()
            }
            .subscribe({},{})
    }

    private fun changeToReacquire(){
        // The field must be cleared first, because changeVerifyCodeBtnStatus relabels the button
        // only when isCountDownEnd returns true.
        endCountDownTask()
        changeVerifyCodeBtnStatus()
    }

    private fun changeVerifyCodeBtnStatus(){
        if (isCountDownEnd()){
            verifyCodeBtn.text="重新获取"
            verifyCodeBtn.setTextColor(ContextCompat.getColor(this,R.color.color_528D3B))
        }
    }

    private fun endCountDownTask(){
        // Disposing stops the ticks; setting the field to null is what marks the countdown as
        // finished for isCountDownEnd.
        countDownDisposable?.dispose()
        countDownDisposable=null
    }

    private fun changeNextEnable(){
        val drawable = if (isNextEnable()){
            ContextCompat.getDrawable(this,R.drawable.rounded_green_shape)
        }else{
            ContextCompat.getDrawable(this,R.drawable.rounded_green_disable_shape)
        }
        // mutate() gives this view its own drawable state, so changes to this background do not
        // carry over to other users of the same resource.
        nextTxtView.background=drawable?.mutate()
    }

    /**
     * Only checks that no field is empty; the phone length, the password match and the agreement
     * box are checked later in nextClick.
     */
    private fun isNextEnable():Boolean{
        val phone = phoneEditText.text?.toString()
        if (phone.isNullOrEmpty()){
            return false
        }

        val verifyCode = verifyCodeEditText.text?.toString()
        if (verifyCode.isNullOrEmpty()){
            return false
        }

        val pwd = passwordEditText.text?.toString()
        if (pwd.isNullOrEmpty()){
            return false
        }

        val pwd2 = confirmPwdEditText.text?.toString()
        if (pwd2.isNullOrEmpty()){
            return false
        }

        return true
    }

    private fun refreshPrivacyView() {
        privacyTv.movementMethod = LinkMovementMethod.getInstance() //开始响应点击事件
        val privacyStr = "阅读并同意《用户协议》《隐私协议》"
        val privacySpannableString = SpannableString(privacyStr)
        val userAgreement = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#528D3B")
                ds.isUnderlineText = false //是否显示下划线
            }

            override fun onClick(widget: View) {
                userAgreementClick()
            }
        }


        val privacyPolicy = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#528D3B")
                ds.isUnderlineText = false //是否显示下划线
            }

            override fun onClick(widget: View) {
                privacyPolicyClick()
            }
        }
        // In the 17-character text, indices 5–10 cover 《用户协议》 and indices 11–16 cover 《隐私协议》; the
        // end index of each range is exclusive.
        privacySpannableString.setSpan(userAgreement, 5, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) //用户协议部分设置点击事件
        privacySpannableString.setSpan(privacyPolicy, 11, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) //隐私政策部分设置点击事件

        privacyTv.highlightColor = Color.TRANSPARENT //设置点击后的颜色为透明
        privacyTv.text = privacySpannableString
    }

    private fun userAgreementClick() { //打开用户协议界面
        AgreementActivity.startActivity(
            this, AgreementType.AGREEMENT_TYPE_USER
        )
    }

    private fun privacyPolicyClick() { //打开隐私政策界面
        AgreementActivity.startActivity(
            this, AgreementType.AGREEMENT_TYPE_PRIVACY
        )
    }


    private fun requestChangePwd(){
        // The server receives four fields: mobile, code, and both passwords encoded.
        val map=HashMap<String,Any>()
        map["mobile"]=phoneEditText.text.toString()
        map["code"]=verifyCodeEditText.text.toString()

        val pwd=passwordEditText.text.toString()
        // NO_WRAP leaves out line breaks, and toByteArray uses UTF-8, so for example "abc" is sent
        // as "YWJj".
        val base64Pwd=String(Base64.encode(pwd.toByteArray(),Base64.NO_WRAP))
        map["pwd"]=base64Pwd


        // The confirmation is encoded on its own and sent as well, even though nextClick has
        // already made sure it equals pwd.
        val pwd2=confirmPwdEditText.text.toString()
        val base64Pwd2=String(Base64.encode(pwd2.toByteArray(),Base64.NO_WRAP))
        map["pwd2"]=base64Pwd2

        HttpRequest.changePwd(this,map,object :CallBackListener<BaseResponse<UserInfo>>{
            override fun onSuccess(method: String?, content: BaseResponse<UserInfo>) {
                // Logs the response data as JSON before the success flag is checked.
                L.d("onSuccess: ${WJSON.toJSONString(content.data)}")
                // Login state is set only when the response reports success. For failures and
                // unsuccessful responses, HttpCall has already shown the message.
                if (content.isSuccess){
                    LoginUtil.doLoginSuccess(content)
                }
            }

            override fun onFailure(method: String?, error: String?) {
                L.d("onFailure: $error")
            }
        })
    }

    private fun requestSendCode(){
        // The phone text is sent with the "CHANGE_PWD" purpose; no countdown runs while the
        // request is in flight.
        HttpRequest.sendCode(this,phoneEditText.text.toString(),"CHANGE_PWD",object :
            CallBackListener<BaseResponse<Any>> {
            override fun onSuccess(method: String?, content: BaseResponse<Any>) {
                //开始倒计时
                L.d("onSuccess: ${WJSON.toJSONString(content.data)}")
                // A response that is not successful starts no countdown, so the button stays
                // tappable right away.
                if (content.isSuccess){
                    ToastUtil.showCenter("验证码已发送")
                    startCountDownTask()
                }
            }

            override fun onFailure(method: String?, error: String?) {
                L.d("onFailure: $error")
            }

        })
    }


    private fun showOrHide(edit:EditText,isShow:Boolean){//显示或隐藏密码
        // Keeps the cursor offset across the swap of the transformation method and puts it back
        // afterwards.
        val start=edit.selectionStart
        edit.transformationMethod=
            if (isShow){
                HideReturnsTransformationMethod.getInstance()
            }else{
                TJPasswordTransformationMethod.getInstance()
            }
        edit.setSelection(start)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a countdown that is still running when the screen is destroyed, so no further
        // ticks update its views.
        endCountDownTask()
    }
}
