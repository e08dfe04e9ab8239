package com.zentenex.shly.sft.tjgc.rxbus.event

/**
 * 退出登录(本地登录信息已清除)
 */
class LogoutEvent
