/*
 * Tracks activities through Application callbacks: creation adds the activity to an
 * insertion-ordered set and raises the alive count, destruction removes it and lowers that count,
 * and start and stop move the visible count. The top activity is the most recently created one
 * still alive. Foreground, background and alive queries combine the internal counts with counts
 * from an optional interceptor. A stop records the activity's class name, which is cleared when no
 * activity is alive or when an activity of that class becomes the only visible one again.
 */
package com.lanlania.library.groups.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle

class CommonActivityLifecycle : Application.ActivityLifecycleCallbacks {
    var commonActivityLifecycleInterceptor: ICommonActivityLifecycleInterceptor? = null

    /**
     * 记录最后一个进入stop状态的Activity类名,
     * 同一个Activity回到前台或所有Activity销毁时重置
     */
    private var lastActiveStoppedActivityClsName: String? = null

    /**
     * 可见的Activity数量
     */
    var mActiveActivityCount = 0
        private set

    /**
     * 存活的Activity数量
     */
    var mAliveActivityCount = 0
        private set

    /**
     * 活着的Activity Stack
     */
    val activityStackList = linkedSetOf<Activity>()
    /**
     * From API 17 a destroyed but unfinished activity also counts as dead; below that only
     * isFinishing can be checked.
     */
    private fun isAlive(activity: Activity) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        !(activity.isFinishing || activity.isDestroyed)
    } else {
        !activity.isFinishing
    }

    /**
     * 当前Activity
     */
    fun getTopActivity(): Activity? {
        return try {
            // reversed() walks a copied list from the newest entry; any Throwable during the walk
            // yields null.
            activityStackList.reversed().forEach {
                if (isAlive(it)) {
                    return@getTopActivity it
                }
            }
            return null
        } catch (throwable: Throwable) {
            null
        }
    }

    /**
     * 当前context
     * 优先使用拦截器提供的Context, 否则取Activity栈中最上层存活的Activity
     */
    fun getTopContext(): Context? {
        // A non-null context from the interceptor wins; otherwise the same newest-alive scan as
        // getTopActivity runs, without the catch.
        return commonActivityLifecycleInterceptor?.getTopContext() ?: run {
            activityStackList.reversed().forEach {
                if (isAlive(it)) {
                    return@getTopContext it
                }
            }
            return null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStackList.add(activity)
        mAliveActivityCount++
    }

    override fun onActivityStarted(activity: Activity) {
        mActiveActivityCount++
        sendAppStatusEvent()
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        lastActiveStoppedActivityClsName = activity::class.qualifiedName
        mActiveActivityCount--
        sendAppStatusEvent()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityStackList.remove(activity)
        mAliveActivityCount--
        if (mAliveActivityCount <= 0) {
            lastActiveStoppedActivityClsName = null
        }
    }

    private fun sendAppStatusEvent() {
        if (isAppForeground()) {
            // Example: A stops (visible 1 to 0, A recorded), then A starts (0 to 1); the newest
            // alive activity is A, so the record is cleared. The top activity is the newest
            // created, not necessarily the one just started.
            if (mActiveActivityCount == 1) {
                getTopActivity()?.run {
                    if (lastActiveStoppedActivityClsName == this::class.qualifiedName) {
                        // 回到前台的是之前进入后台的同一个Activity, 重置记录
                        lastActiveStoppedActivityClsName = null
                        return
                    }
                }
            }
        } else {
            isAppBackground()
        }
    }

    /**
     * APP是否存活
     */
    fun isAppAlive(): Boolean {
        // With an interceptor count, the app is dead only if both counts are at most 0:
        // interceptor 0 and internal 2 gives true. A null interceptor or null count uses only the
        // internal count.
        return commonActivityLifecycleInterceptor?.aliveActivityCount()?.let {
            !(it <= 0 && mAliveActivityCount <= 0)
        } ?: run {
            !(mAliveActivityCount <= 0)
        }
    }

    /**
     * APP是否处于前台
     */
    fun isAppForeground(): Boolean {
        return commonActivityLifecycleInterceptor?.activeActivityCount()?.let {
            !(it <= 0 && mActiveActivityCount <= 0)
        } ?: run {
            !(mActiveActivityCount <= 0)
        }
    }

    /**
     * APP是否处于后台
     */
    fun isAppBackground(): Boolean {
        // For the same counts this is always the negation of isAppForeground.
        return (commonActivityLifecycleInterceptor?.activeActivityCount()?.let {
            !(it > 0 || mActiveActivityCount > 0)
        } ?: run {
            !(mActiveActivityCount > 0)
        })
    }

    /**
     * Every method defaults to null, so an implementation overrides only what it can supply.
     */
    interface ICommonActivityLifecycleInterceptor {
        /**
         * 存活的Activity数量, 返回null时只使用内部计数
         */
        fun aliveActivityCount(): Int? {
            return null
        }

        /**
         * 可见的Activity数量, 返回null时只使用内部计数
         */
        fun activeActivityCount(): Int? {
            return null
        }

        /**
         * 当前上下文
         */
        fun getTopContext(): Context? {
            return null
        }
    }
}
