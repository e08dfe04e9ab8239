/*
 * An EditText that shows a clear icon as its right compound drawable and empties the field when
 * the icon is tapped. After each change, a text watcher decides from clearButtonMode whether the
 * icon shows. In UNLESS_EDITING mode it hides the icon and shows it again 300 ms after the last
 * edit, through a posted runnable that holds the view weakly. Touch handling and the watcher both
 * read whether the icon is shown from compoundDrawables[2], so that slot is their shared state.
 */
package com.zentenex.shly.sft.tjgc.components.view

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.lanlania.library.groups.common.weak.Weak
import com.zentenex.shly.sft.tjgc.R
import kotlin.jvm.JvmStatic

/**
 * 自定义EditText
 */
open class UIEditText : AppCompatEditText {

    /**
     * Modes are compared through value rather than by enum identity.
     */
    enum class ClearButtonMode(var value: Int, var desc: String) {
        NEVER(0, "不显示"),
        WHILE_EDITING(1, "编辑时"),
        UNLESS_EDITING(2, "不编辑时"),
        ALWAYS(3, "始终")
    }

    companion object {
        @JvmStatic
        var defaultClearIconResId: Int = R.drawable.icon_edit_clear
    }

    // 当右侧图标为清除时，图标的图片
    var clearIconResId: Int = defaultClearIconResId

    /**
     * Setting this replaces all padding, leaving only an end padding of the given value.
     */
    var clearIconMarginRight = 0
        set(value) {
            field = value
            setPaddingRelative(0, 0, value, 0)
        }

    // 清除按钮模式
    var clearButtonMode: ClearButtonMode = ClearButtonMode.WHILE_EDITING
        set(value) {
            field = value
            // NEVER hides the icon at once; any other mode takes effect only on the next text
            // change.
            if (value.value == ClearButtonMode.NEVER.value) {
                hiddenClearButtonIcon()
            }
        }

    private var showClearButtonRunnable: ShowClearButtonRunnable? = null

    constructor(context: Context) : super(context) {
        initTextChangedListener()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initTextChangedListener()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initTextChangedListener()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops a pending show so it does not run after the view leaves the window.
        showClearButtonRunnable?.let { removeCallbacks(it) }
    }

    /**
     * 点击清空按钮
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A tap counts only on ACTION_UP inside the strip between the text area and the right
        // padding, where the drawable sits. For example, with width 300, totalPaddingRight 60 and
        // paddingRight 10, x must lie between 240 and 290.
        if (event.action == MotionEvent.ACTION_UP
                && isShowingClearButtonIcon()
                && event.x > (width - totalPaddingRight)
                && event.x < (width - paddingRight)
        ) {
            setText("")
        }

        // The event still reaches the superclass, so normal focus and cursor handling run after
        // clearing too.
        return super.onTouchEvent(event)
    }

    private fun initTextChangedListener() {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(s)) {
                    if (clearButtonMode.value == ClearButtonMode.ALWAYS.value) {
                        showClearButtonIcon()
                    } else if (clearButtonMode.value == ClearButtonMode.WHILE_EDITING.value) {
                        showClearButtonIcon()
                    } else if (clearButtonMode.value == ClearButtonMode.UNLESS_EDITING.value) {
                        hiddenClearButtonIcon()
                        // One runnable is created the first time and reused. Removing it before
                        // posting again keeps only the newest 300 ms delay, so steady typing keeps
                        // putting off the icon.
                        if (showClearButtonRunnable == null) showClearButtonRunnable = ShowClearButtonRunnable(this@UIEditText)
                        showClearButtonRunnable?.let {
                            removeCallbacks(it)
                            postDelayed(it, 300)
                        }
                    } else hiddenClearButtonIcon()
                } else hiddenClearButtonIcon()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    private fun isShowingClearButtonIcon(): Boolean {
        val compoundDrawables = compoundDrawables
        // Index 2 of compoundDrawables is the right-hand drawable.
        return compoundDrawables.size == 4 && compoundDrawables[2] != null
    }

    fun showClearButtonIcon() {
        if (!isShowingClearButtonIcon()) {
            // This also sets the left, top and bottom drawables to null.
            setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(context, clearIconResId),
                null
            )
        }
    }

    fun hiddenClearButtonIcon() {
        if (isShowingClearButtonIcon()) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    class ShowClearButtonRunnable(editTxt: UIEditText) : Runnable {

        /**
         * Read through the Weak delegate and may be null, in which case run does nothing.
         */
        private var editTxt by Weak { editTxt }

        override fun run() {
            editTxt?.showClearButtonIcon()
        }

    }
}
