/*
 * Robolectric tests of ToastUtil: one toast at a time with bottom or centre gravity, empty and
 * null inputs, the interceptor hook, and calls from a worker thread. They also cover showing the
 * toast's view on the top activity's window when notifications are off. The After method clears
 * the static onToastInterceptor, so a failing test leaves no interceptor behind for the next.
 */
package com.zentenex.shly.sft.tjgc.util

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.zentenex.shly.sft.tjgc.AppTestBase
import com.zentenex.shly.sft.tjgc.MainActivity

import java.lang.reflect.Method
import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ToastUtilTest : AppTestBase() {

    @After
    fun noInterceptor() {
        ToastUtil.onToastInterceptor = null
    }

    @Test
    fun showsOneToastAtATimeUnlessStoppedOrEmpty() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ToastUtil.show(activity, "底部")
        val first = ShadowToast.getLatestToast()
        assertEquals(Gravity.BOTTOM, first.gravity)
        ToastUtil.showCenter("居中")
        assertEquals("居中", ShadowToast.getTextOfLatestToast())
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
        // A new toast cancels the one before it.
        assertTrue(shadowOf(first).isCancelled)

        ToastUtil.show(activity, "")
        ToastUtil.showCenterForBusiness(null, "无")
        // An empty text and a null context both show nothing, so the count stays at 2.
        assertEquals(2, ShadowToast.shownToastCount())

        val seen = mutableListOf<String>()
        ToastUtil.onToastInterceptor = object : ToastUtil.OnToastInterceptor {
            // add returns true, and a true result stops the toast while the text is still passed
            // in.
            override fun onToastBefore(context: Context, txt: String, duration: Int, gravity: Int) = seen.add(txt)
            override fun onToastHookLog(method: Method) {}
        }
        ToastUtil.showCenter("拦截")
        assertEquals(listOf("拦截"), seen)
        // The intercepted toast is not shown, so the count is still 2.
        assertEquals(2, ShadowToast.shownToastCount())
        ToastUtil.onToastInterceptor = null

        // Called off the main thread, the toast is posted to the main looper and appears after
        // idle.
        val worker = Thread { ToastUtil.showCenterForBusiness(activity, "业务") }
        worker.start()
        worker.join()
        idle()
        assertEquals("业务", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withNotificationsOffTheToastGoesOnTheTopActivitysWindow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With notifications off, showToast adds the view to the activity's window instead of
        // showing a toast.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val view = TextView(activity).apply { text = "窗口" }
        @Suppress("DEPRECATION")
        val toast = Toast(activity).apply { this.view = view; duration = Toast.LENGTH_SHORT }
        ToastUtil.showToast(toast)
        idle()
        assertTrue(view.isAttachedToWindow)
        assertNull(ShadowToast.getLatestToast())
        // LENGTH_SHORT is taken here as 2000 ms, after which the view is removed from the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertFalse(view.isAttachedToWindow)
    }
}
