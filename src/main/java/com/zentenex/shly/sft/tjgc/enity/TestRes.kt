/*
 * Serializable bag of optional theme values: a main button color string plus background image
 * strings for the home, user center, earnings, charity, helper and posting screens. Every field
 * defaults to null.
 */
package com.zentenex.shly.sft.tjgc.enity

import java.io.Serializable

class TestRes: Serializable {

    /**
     * 主色调
     */
    var homeButtonColor: String? = null

    /**
     * 主页背景
     */
    var homepageBackgroundImg: String? = null

    /**
     * 用户中心背景
     */
    var userCenterBackgroundImg: String? = null

    /**
     * 领收益背景
     */
    var gatherBackgroundImg: String? = null

    /**
     * 公益背景
     */
    var charityBackgroundImg: String? = null

    /**
     * 添帮手背景
     */
    var helpBackgroundImg: String? = null

    /**
     * 发帖子背景
     */
    var postBackgroundImg: String? = null
}
