package com.zentenex.shly.sft.tjgc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zentenex.shly.sft.tjgc.home.HomeFragment
import com.zentenex.shly.sft.tjgc.mine.MineFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

import java.io.File

class MainActivityTest : AppTestBase() {

    /**
     * Also the README's start command: prints what the first screen shows, and with
     * -Dscreenshot=FILE saves it as a PNG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startsOnHomeTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val fragments = activity.supportFragmentManager.fragments
        assertEquals(1, fragments.size)
        assertTrue(fragments[0] is HomeFragment)
        val decorView = activity.window.decorView
        println("First screen shows: " + visibleTexts(decorView))
        System.getProperty("screenshot")?.let {
            val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
            decorView.draw(Canvas(bitmap))
            File(it).outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }

    @Test
    fun tabBarSwitchesHomeAndMine() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.view<ViewGroup>(R.id.tabLayout)
        tabs.getChildAt(1).performClick()
        val (home, mine) = activity.supportFragmentManager.fragments.let { it[0] as HomeFragment to it[1] as MineFragment }
        assertTrue(home.isHidden)
        assertFalse(mine.isHidden)
        assertTrue(visibleTexts(mine.requireView()).contains("点击登录"))
        tabs.getChildAt(0).performClick()
        assertFalse(home.isHidden)
        assertTrue(mine.isHidden)
    }

    companion object {
        fun visibleTexts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
            else -> emptyList()
        }
    }
}
