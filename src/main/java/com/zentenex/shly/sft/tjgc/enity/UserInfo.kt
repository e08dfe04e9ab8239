package com.zentenex.shly.sft.tjgc.enity

import java.io.Serializable

/**
 * 登录用户，登录后以 JSON 存在本地
 */
class UserInfo : Serializable {
    var id: String? = null
    var token: String? = null
    var mobile: String? = null
    var appTicket: String? = null
    /**
     * 会员编号
     */
    var memberNo: String? = null
    /**
     * 积分
     */
    var score: String? = null
}
