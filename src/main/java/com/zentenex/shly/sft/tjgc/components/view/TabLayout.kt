package com.zentenex.shly.sft.tjgc.components.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import java.io.Serializable

/**
 * 底部 tab 栏：每个 tab 一个等宽文字，选中的为绿色
 */
class TabLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    data class TabInfo(var title: String) : Serializable

    var onTabSelected: ((Int) -> Unit)? = null

    fun setTabs(tabs: List<TabInfo>) {
        removeAllViews()
        tabs.forEachIndexed { index, tab ->
            addView(TextView(context).apply {
                text = tab.title
                gravity = Gravity.CENTER
                textSize = 15f
                setOnClickListener { select(index) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }

    fun select(index: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).setTextColor(Color.parseColor(if (i == index) "#528D3B" else "#999999"))
        }
        onTabSelected?.invoke(index)
    }
}
