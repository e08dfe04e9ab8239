/*
 * Single-line numeric input built on UIEditText, with a helper that spaces out a phone number.
 * Each constructor sets up the same paint, drops the background, forces one line and number input,
 * and adds a watcher that calls changeCursorPosition after every text change. Size changes call it
 * as well. getTextContainsSpace builds a display string by putting a space before the characters
 * at indices 3 and 7. Setting txtColor updates the paint colour and redraws.
 */
package com.zentenex.shly.sft.tjgc.components.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import com.lanlania.library.groups.common.util.DensityUtil

class PhoneEditText : UIEditText {

    /**
     * Text size is copied from the view only when the object is constructed, so later textSize
     * changes do not reach this paint.
     */
    private var mTextPaint: Paint
    private val OFFSET = DensityUtil.dp2px(2f)

    /**
     * The value must be a colour string that Color.parseColor accepts, such as "#333333"; any
     * other string makes the setter throw IllegalArgumentException.
     */
    var txtColor: String = "#333333"
        set(value) {
            field = value
            mTextPaint.color = Color.parseColor(value)
            invalidate()
        }

    /**
     * All three constructors repeat the same setup, so any change to one must be copied into the
     * other two.
     */
    constructor(context: Context) : super(context) {
        mTextPaint = Paint()
        mTextPaint.textSize = textSize
        mTextPaint.isFakeBoldText = false
        mTextPaint.isAntiAlias = true
        mTextPaint.color = Color.parseColor(txtColor)
        background = null
        maxLines = 1
        setSingleLine(true)

        // Brings up a numeric keyboard; TYPE_NUMBER_FLAG_SIGNED also allows a leading sign.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                changeCursorPosition()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mTextPaint = Paint()
        mTextPaint.textSize = textSize
        mTextPaint.isFakeBoldText = false
        mTextPaint.isAntiAlias = true
        mTextPaint.color = Color.parseColor(txtColor)
        background = null
        maxLines = 1
        setSingleLine(true)

        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                changeCursorPosition()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mTextPaint = Paint()
        mTextPaint.textSize = textSize
        mTextPaint.isFakeBoldText = false
        mTextPaint.isAntiAlias = true
        mTextPaint.color = Color.parseColor(txtColor)
        background = null
        maxLines = 1
        setSingleLine(true)

        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                changeCursorPosition()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun showKeyboard() {
        requestFocus()
        // The cast assumes this context returns an InputMethodManager for the input method
        // service.
        val systemService = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        with(systemService) {
            // Focus is requested first so the keyboard attaches to this field, then the keyboard
            // is both shown and toggled with SHOW_FORCED.
            showSoftInput(this@PhoneEditText, InputMethodManager.SHOW_FORCED)
            toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        changeCursorPosition()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    private fun getTextByIndex(index: Int): String {
        // An index at or past the end gives an empty string, so callers can run one step beyond
        // the last character without error.
        if (text == null || index >= text!!.length) return ""
        return if (isAppendSpace(index)) " ${text!![index]}" else "${text!![index]}"
    }

    /**
     * Positions 3 and 7 give the 3-4-4 grouping of an eleven-digit number.
     */
    private fun isAppendSpace(index: Int): Boolean {
        return index in arrayOf(3, 7)
    }

    private fun getTextContainsSpace(): String {
        var basicText = ""
        if (length() < 0) return basicText
        // The range includes length(), whose step adds nothing. For example, "13812345678" gives
        // "138 1234 5678", because indices 3 and 7 add " 1" and " 5".
        for (index in 0..length()) {
            basicText += getTextByIndex(index)
        }
        return basicText
    }

    private fun changeCursorPosition() {

    }
}
