/*
 * Process-wide holder, reached through getAInstance, for the Application and the
 * CommonActivityLifecycle registered on it. Only the first init call stores them; later calls
 * return at once, even with another Application.
 */
package com.lanlania.library.groups.common

import android.app.Application

import kotlin.jvm.JvmStatic

class ApplicationWrapper private constructor() {
    lateinit var application: Application
        private set

    lateinit var commonActivityLifecycle: CommonActivityLifecycle
        private set

    var isInited: Boolean = false
        private set

    fun init(app: Application) {
        if (isInited) {
            return
        }
        isInited = true
        application = app


        if (::commonActivityLifecycle.isInitialized) {
            application.unregisterActivityLifecycleCallbacks(commonActivityLifecycle)
        }

        commonActivityLifecycle = CommonActivityLifecycle()
        application.registerActivityLifecycleCallbacks(commonActivityLifecycle)
    }

    companion object {
        @JvmStatic
        fun getAInstance() = Singleton.INSTANCE.instance
    }

    /**
     * The single enum constant builds the instance once, when the enum class is first initialized,
     * which the JVM does lazily and thread-safely.
     */
    private enum class Singleton {
        INSTANCE;

        val instance = ApplicationWrapper()
    }
}
