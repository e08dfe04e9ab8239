/*
 * Robolectric tests for the app's own UI parts: the builder-style alert dialog, the clearable
 * phone field with its asterisk mask, and the sliding toast layout. Each test builds a real
 * activity and drives the part through its public calls. It then reads back visibility, colours,
 * width percentages or translation from the views. Timed behaviour is reached by advancing the
 * paused main looper with later.
 */
package com.zentenex.shly.sft.tjgc.components

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanlania.library.groups.common.util.DensityUtil
import com.zentenex.shly.sft.tjgc.AppTestBase
import com.zentenex.shly.sft.tjgc.MainActivity
import com.zentenex.shly.sft.tjgc.R
import com.zentenex.shly.sft.tjgc.components.dialog.UIAlertDialog
import com.zentenex.shly.sft.tjgc.components.toast.ToastLinearLayout
import com.zentenex.shly.sft.tjgc.components.view.PhoneEditText
import com.zentenex.shly.sft.tjgc.components.view.TJPasswordTransformationMethod
import com.zentenex.shly.sft.tjgc.components.view.UIEditText.ClearButtonMode
import com.zentenex.shly.sft.tjgc.login.LoginActivity

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ComponentsTest : AppTestBase() {

    /**
     * Runs every main-looper task due within the next ms milliseconds of fake time, so the delayed
     * clear-button check and the toast slide below can finish.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun alertDialogShowsItsPartsAndDefaultButtonsDismiss() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = UIAlertDialog(activity).title("提示").message("内容").describe("说明")
                .showIcon(R.drawable.icon_pwd_show).showClose(true)
                .leftButton(UIAlertDialog.ButtonStyle("取消")).rightButton(UIAlertDialog.ButtonStyle("确定"))
        // The animation style is read before show, so the dialog must set it when it is built.
        assertEquals(R.style.bottom_in_out_anim, dialog.window!!.attributes.windowAnimations)
        dialog.show()
        for (id in listOf(R.id.titleView, R.id.messageTxtView, R.id.describe, R.id.iconImg, R.id.closeImgView)) {
            assertEquals(View.VISIBLE, dialog.findViewById<View>(id).visibility)
        }
        val left = dialog.findViewById<TextView>(R.id.leftTxtView)
        val right = dialog.findViewById<TextView>(R.id.rightTxtView)
        // Both styles carry only a label, yet the colours differ, so the colour follows the
        // button's side; two buttons split the row at 0.5 each.
        assertEquals(Color.parseColor("#528D3B"), left.currentTextColor)
        assertEquals(Color.parseColor("#000000"), right.currentTextColor)
        assertEquals(0.5f, (left.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth)
        // A style without its own listener closes the dialog on click.
        left.performClick()
        assertFalse(dialog.isShowing)

        // Both dialogs take the same shared style object, and clicking the second dialog's button
        // must close the second dialog only.
        val first = UIAlertDialog(activity).leftButton(UIAlertDialog.BUTTON_STYLE_GREY_BG)
        val second = UIAlertDialog(activity).leftButton(UIAlertDialog.BUTTON_STYLE_GREY_BG)
        first.show()
        second.show()
        second.findViewById<TextView>(R.id.leftTxtView).performClick()
        assertFalse("a shared style dismisses its own dialog", second.isShowing)
        assertTrue(first.isShowing)
    }

    @Test
    fun alertDialogWithOneButtonStretchesItAndKeepsItsListener() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var clicked = false
        // Exercises the hiding rules: an empty message, a null title, a left style with no label,
        // and a right style with its own listener.
        val dialog = UIAlertDialog(activity).message("").title(null).messageCanScroll().noAnimation()
                .leftButton(UIAlertDialog.ButtonStyle()).rightButton(UIAlertDialog.ButtonStyle("好", onClick = View.OnClickListener { clicked = true }))
        dialog.show()
        val message = dialog.findViewById<TextView>(R.id.messageTxtView)
        assertEquals(View.GONE, message.visibility)
        assertTrue(message.movementMethod is ScrollingMovementMethod)
        // A scrollable message is capped at half the screen height, e.g. a 1920 px screen gives a
        // maxHeight of 960.
        assertEquals(DensityUtil.getScreenHeight() / 2, message.maxHeight)
        assertEquals(0, dialog.window!!.attributes.windowAnimations)
        // A label-less style hides its button, so the one left stretches to the full width (1f).
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.leftTxtView).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.closeImgView).visibility)
        val right = dialog.findViewById<TextView>(R.id.rightTxtView)
        assertEquals(1f, (right.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth)
        // A custom listener takes the place of the default dismiss: it runs and the dialog stays
        // open.
        right.performClick()
        assertTrue(clicked)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun editFieldsClearButtonModesAndMasks() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        val phone = login.view<PhoneEditText>(R.id.phoneEditText)
        assertEquals(InputType.TYPE_CLASS_NUMBER, phone.inputType and InputType.TYPE_MASK_CLASS)
        assertEquals(1, phone.maxLines)
        // The clear icon is the end compound drawable, index 2 in the order left, top, right,
        // bottom.
        fun iconShown() = phone.compoundDrawables[2] != null

        phone.setText("138")
        assertTrue("WHILE_EDITING is the default", iconShown())
        phone.setText("")
        assertFalse(iconShown())
        phone.clearButtonMode = ClearButtonMode.ALWAYS
        phone.setText("138")
        assertTrue(iconShown())
        phone.clearButtonMode = ClearButtonMode.NEVER
        assertFalse(iconShown())
        phone.setText("1380")
        assertFalse(iconShown())
        // UNLESS_EDITING hides the icon while the text changes and shows it again once 300 ms of
        // fake time pass with no edit.
        phone.clearButtonMode = ClearButtonMode.UNLESS_EDITING
        phone.setText("13800")
        assertFalse(iconShown())
        later(300)
        assertTrue(iconShown())

        // With a width of 600 px, a touch at x = 599 - paddingRight lands on the icon, and
        // ACTION_UP there empties the field.
        phone.layout(0, 0, 600, 100)
        val x = (600 - phone.paddingRight - 1).toFloat()
        phone.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 50f, 0))
        assertEquals("", phone.text.toString())

        // Each character becomes '*', so "abc" gives three; the string is rebuilt by index so the
        // masked sequence itself is read.
        val masked = TJPasswordTransformationMethod.getInstance().getTransformation("abc", null)
        assertEquals("***", String(CharArray(masked.length) { masked[it] }))
        assertEquals('*', masked.subSequence(1, 2)[0])
    }

    @Test
    fun toastLayoutSlidesItsChildInThenOutAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val child = TextView(activity).apply { text = "提示" }
        val layout = ToastLinearLayout(activity).apply { addView(child) }
        activity.addContentView(layout, android.view.ViewGroup.LayoutParams(-1, -2))
        // After 550 ms of fake time the child rests at a translationY of 45 dp.
        later(200 + 300 + 50)
        assertEquals(DensityUtil.dp2px(45f).toFloat(), child.translationY)
        // A further 2350 ms moves it up by its own measured height, above the layout's top edge.
        later(2000 + 300 + 50)
        assertEquals(-child.measuredHeight.toFloat(), child.translationY)
    }
}
