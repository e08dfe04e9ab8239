package com.zentenex.shly.sft.tjgc.rxbus.event

/**
 * 登录成功后广告侧需要的用户信息
 */
data class UpdateAdInfoEvent(val id: String?, val mobile: String)
