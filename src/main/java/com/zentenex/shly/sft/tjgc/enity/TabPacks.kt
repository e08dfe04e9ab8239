/*
 * Serializable holder that splits tab entries into a displayed list and a hidden list; either list
 * may be null when unset.
 */
package com.zentenex.shly.sft.tjgc.enity

import com.zentenex.shly.sft.tjgc.components.view.TabLayout

import java.io.Serializable

data class TabPacks(
        /**
         * 展示的tab列表
         */
        var displayList: List<TabLayout.TabInfo>? = null,
        /**
         * 隐藏的tab列表
         */
        var hiddenList: List<TabLayout.TabInfo>? = null): Serializable
