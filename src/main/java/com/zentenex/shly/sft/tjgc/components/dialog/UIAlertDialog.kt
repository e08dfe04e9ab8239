/*
 * A dialog that shows an optional title, icon, message, description, close icon and up to two
 * buttons, configured through setters that each return the dialog for chaining. Every constructor
 * calls create(), which runs onCreate at once, so the views are bound and the window sized before
 * any setter runs. leftButton and rightButton merge the caller's ButtonStyle with a companion
 * default and apply it. show() then centres a button when it is the only one with text.
 */
package com.zentenex.shly.sft.tjgc.components.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanlania.library.groups.common.util.DensityUtil
import com.zentenex.shly.sft.tjgc.R

/**
 * 公用的提示窗口，显示信息，提供按钮点击回调
 */
class UIAlertDialog : Dialog {


    /**
     * Without create() here, the setters would read lateinit views that are not yet assigned and
     * throw.
     */
    constructor(context: Context) : super(context) {
        create()
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        create()
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener) {
        create()
    }


    protected lateinit var rootLayout: ConstraintLayout
    protected lateinit var btnLayout: ConstraintLayout
    protected lateinit var leftTxtView: TextView
    protected lateinit var rightTxtView: TextView
    protected lateinit var messageTxtView: TextView
    protected lateinit var titleView: TextView
    protected lateinit var closeImgView: ImageView
    protected lateinit var iconImg: ImageView
    protected lateinit var describe: TextView


    /**
     * Dismisses the dialog. It is the close icon's listener and the fallback for any button with
     * text but no listener.
     */
    private val DEFAULT_CLICK = View.OnClickListener {
        this.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert)
        initView()
        initWindow()
    }


    private fun initView() {
        rootLayout = findViewById(R.id.rootLayout)
        btnLayout = findViewById(R.id.btnLayout)
        messageTxtView = findViewById(R.id.messageTxtView)
        iconImg = findViewById(R.id.iconImg)
        leftTxtView = findViewById(R.id.leftTxtView)
        rightTxtView = findViewById(R.id.rightTxtView)
        titleView = findViewById(R.id.titleView)
        closeImgView = findViewById(R.id.closeImgView)
        describe = findViewById(R.id.describe)
        closeImgView.setOnClickListener(DEFAULT_CLICK)
        leftTxtView.setOnClickListener(DEFAULT_CLICK)
        rightTxtView.setOnClickListener(DEFAULT_CLICK)
        // The close icon starts hidden until showClose(true) is called.
        showClose(false)
    }

    private fun initWindow() {

        /**
         * 设置dialog的大小及动画
         */
        window?.let {
            val attrs = it.attributes ?: WindowManager.LayoutParams()
            // The width is 265/375 of the screen width; on a 1080 px screen, 1080 * 265 / 375 =
            // 763.2, truncated to 763 px.
            attrs.width = (DensityUtil.getScreenWidth() * 265f / 375).toInt()
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = attrs
            it.setWindowAnimations(R.style.bottom_in_out_anim)
            // A transparent window background leaves only the inflated layout drawn.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    fun showClose(show: Boolean): UIAlertDialog {
        closeImgView.visibility = if (show) View.VISIBLE else View.GONE
        return this
    }


    fun message(msg: String?): UIAlertDialog {
        messageTxtView.text = if (msg.isNullOrEmpty()) "" else msg
        // A null or empty message hides the view instead of leaving a blank gap.
        messageTxtView.visibility = if (msg.isNullOrEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun showIcon(resId: Int): UIAlertDialog {
        iconImg.setImageResource(resId)
        // No setter here hides the icon again once it is shown.
        iconImg.visibility = View.VISIBLE
        return this
    }

    fun describe(describe: String?): UIAlertDialog {
        this.describe.text = if (describe.isNullOrEmpty()) "" else describe
        this.describe.visibility = if (describe.isNullOrEmpty()) View.GONE else View.VISIBLE
        return this
    }

    /**
     * 让长消息可以滚动
     */
    fun messageCanScroll(maxHeight: Int = DensityUtil.getScreenHeight() / 2): UIAlertDialog {
        // The default cap is half the screen height, so 1920 px gives 960 px; longer text then
        // scrolls by touch inside that height.
        messageTxtView.maxHeight = maxHeight
        messageTxtView.setScroller(Scroller(context, LinearInterpolator()))
        messageTxtView.setMovementMethod(ScrollingMovementMethod.getInstance())
        return this
    }

    fun title(msg: String?): UIAlertDialog {
        titleView.text = msg
        // Null text leaves the title blank, and it is hidden.
        titleView.visibility = if (msg.isNullOrEmpty()) View.GONE else View.VISIBLE
        return this
    }


    fun noAnimation(): UIAlertDialog {
        window?.let {
            // Passing 0 clears the slide animation that initWindow set.
            it.setWindowAnimations(0)
        }
        return this
    }

    /**
     * 设置左按钮，文字非空时未指定的属性按默认样式补全
     */
    fun leftButton(buttonStyle: ButtonStyle): UIAlertDialog {
        // Only the colours and listener are filled; txtSize is kept, so ButtonStyle("OK") gets
        // text colour #528D3B, background #ffffff and size 17f, not 14f.
        val style = mergeButtonStyle(buttonStyle, BUTTON_STYLE_GREY_BG)
        styleButton(leftTxtView, style)
        return this
    }

    /**
     * 设置右按钮，文字非空时未指定的属性按默认样式补全
     */
    fun rightButton(buttonStyle: ButtonStyle): UIAlertDialog {
        // The same merge as the left button, but the default text colour is #000000.
        val style = mergeButtonStyle(buttonStyle, BUTTON_STYLE_ORG_BG)
        styleButton(rightTxtView, style)
        return this
    }


    /**
     * 补全一些没有指定的属性
     */

    private fun mergeButtonStyle(buttonStyle: ButtonStyle, defaultButtonStyle: ButtonStyle): ButtonStyle {
        // With empty text the style is returned untouched, so styleButton hides the button.
        // Otherwise a copy is filled, so a style shared between dialogs keeps no dialog's listener.
        if (buttonStyle.txt.isNullOrEmpty()) return buttonStyle
        return buttonStyle.clone().apply {
            // Only null colours are filled; an empty colour string stays empty, and styleButton
            // then leaves the view's current colour.
            bgColor = bgColor ?: defaultButtonStyle.bgColor
            txtColor = txtColor ?: defaultButtonStyle.txtColor
            onClick = buttonStyle.onClick ?: DEFAULT_CLICK
        }
    }

    private fun styleButton(txtView: TextView, buttonStyle: ButtonStyle) {

        // Visibility depends on txt alone, so an empty-text style hides the button whatever else
        // it holds.
        txtView.visibility = if (buttonStyle.txt.isNullOrEmpty()) View.GONE else View.VISIBLE
        txtView.text = buttonStyle.txt
        if (!buttonStyle.txtColor.isNullOrEmpty()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            txtView.setTextColor(Color.parseColor(buttonStyle.txtColor))
        }
        if (!buttonStyle.bgColor.isNullOrEmpty()) {
            txtView.setBackgroundColor(Color.parseColor(buttonStyle.bgColor))
        }
        txtView.textSize = buttonStyle.txtSize
        // The tag holds the dialog, so a listener can reach it through view.tag.
        txtView.tag = this
        // For an empty-text style, onClick is passed through unmerged, so a null here removes the
        // default dismiss listener.
        txtView.setOnClickListener(buttonStyle.onClick)

    }

    override fun show() {
        // Any Throwable from showing is swallowed, and the button centring below still runs.
        try {
            super.show()
        } catch (ignored: Throwable) {
        }
        try {
            // Centring happens only when exactly one button has text; the test reads the text, not
            // visibility.
            if (leftTxtView.text.isNullOrEmpty() && !rightTxtView.text.isNullOrEmpty()) {
                centerLayout(rightTxtView)
            } else if (!leftTxtView.text.isNullOrEmpty() && rightTxtView.text.isNullOrEmpty()) {
                centerLayout(leftTxtView)
            }
        } catch (ignored: Throwable) {
        }
    }

    override fun dismiss() {
        try {
            // Errors from dismissing are swallowed, so DEFAULT_CLICK cannot throw from here.
            super.dismiss()
        } catch (ignored: Throwable) {
        }
    }


    private fun centerLayout(txtView: TextView) {
        // The cast requires the button's parent to be a ConstraintLayout.
        val layoutParams = txtView.layoutParams as ConstraintLayout.LayoutParams
        // Both sides pin to the parent.
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        // A percent width of 1 makes the button span the whole width between both parent edges.
        layoutParams.matchConstraintPercentWidth = 1f
    }

    /**
     * 按钮样式类
     */
    class ButtonStyle(var txt: String? = null, var txtColor: String? = null, var txtSize: Float = 17f, var bgColor: String? = null, var onClick: View.OnClickListener? = null) {
        /**
         * The click listener is not copied; mergeButtonStyle sets it on the clone.
         */
        fun clone(): ButtonStyle {
            val style = ButtonStyle()
            style.txt = txt
            style.txtColor = txtColor
            style.txtSize = txtSize
            style.bgColor = bgColor
            return style
        }
    }

    companion object {
        /**
         * The defaults are single shared mutable instances; mergeButtonStyle only reads them.
         */
        @JvmField
        val BUTTON_STYLE_GREY_BG = ButtonStyle("知道了", "#528D3B", 14f, "#ffffff")
        @JvmField
        val BUTTON_STYLE_ORG_BG = ButtonStyle("去查看", "#000000", 14f, "#ffffff")
    }


}
