package com.zentenex.shly.sft.tjgc

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.zentenex.shly.sft.tjgc.components.view.TabLayout
import com.zentenex.shly.sft.tjgc.home.HomeFragment
import com.zentenex.shly.sft.tjgc.mine.MineFragment

/**
 * 主页：底部 tab 切换首页和我的，fragment 以 show/hide 切换，所以切回时走 onHiddenChanged
 */
class MainActivity : BaseActivity() {

    private lateinit var tabLayout: TabLayout
    private val fragments = arrayOf<Fragment>(HomeFragment(), MineFragment())
    private var currentIndex = -1

    override fun getLayoutResId(): Int = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabLayout = findViewById(R.id.tabLayout)
        tabLayout.setTabs(listOf(TabLayout.TabInfo("首页"), TabLayout.TabInfo("我的")))
        tabLayout.onTabSelected = { showTab(it) }
        tabLayout.select(0)
    }

    private fun showTab(index: Int) {
        if (index == currentIndex) return
        val transaction = supportFragmentManager.beginTransaction()
        if (currentIndex >= 0) transaction.hide(fragments[currentIndex])
        val target = fragments[index]
        if (target.isAdded) transaction.show(target) else transaction.add(R.id.fragmentContainer, target)
        transaction.commitNow()
        currentIndex = index
    }
}
