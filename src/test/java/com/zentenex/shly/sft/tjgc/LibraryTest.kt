package com.zentenex.shly.sft.tjgc

import android.content.Context

import com.lanlania.library.groups.autodispose.AutoDispose
import com.lanlania.library.groups.common.ApplicationWrapper
import com.lanlania.library.groups.common.CommonActivityLifecycle
import com.lanlania.library.groups.common.CommonAppGlobal
import com.lanlania.library.groups.common.rxbus.IRxBusCallback
import com.lanlania.library.groups.common.rxbus.RxBus
import com.lanlania.library.groups.common.util.FileUtil
import com.zentenex.shly.sft.tjgc.enum_.AgreementType
import com.zentenex.shly.sft.tjgc.login.LoginActivity
import com.zentenex.shly.sft.tjgc.rxbus.event.LogoutEvent

import io.reactivex.processors.PublishProcessor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class LibraryTest : AppTestBase() {

    @Test
    fun autoDisposedStreamStopsAtOnDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val upstream = PublishProcessor.create<Int>()
        val got = mutableListOf<Int>()
        upstream.`as`(AutoDispose.autoDispose<Int>(controller.get())).subscribe { got.add(it) }
        upstream.onNext(1)
        controller.pause().stop().destroy()
        assertFalse(upstream.hasSubscribers())
        upstream.onNext(2)
        assertEquals(listOf(1), got)
    }

    @Test
    fun rxBusDeliversToLiveRegistrationsOfTheType() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val second = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val got = mutableListOf<String>()
        for ((name, owner) in listOf("first" to first.get(), "second" to second.get())) {
            RxBus.registerCommonBindLifecycle(LogoutEvent::class.java, owner, object : IRxBusCallback<LogoutEvent> {
                override fun receive(event: LogoutEvent) {
                    got.add(name)
                }
            })
        }
        RxBus.getInstance().post("not a logout")
        RxBus.getInstance().post(LogoutEvent())
        first.pause().stop().destroy()
        RxBus.getInstance().post(LogoutEvent())
        assertEquals(listOf("first", "second", "second"), got)
    }

    @Test
    fun lifecycleTracksTopForegroundAndAlive() {
        val lifecycle = ApplicationWrapper.getAInstance().commonActivityLifecycle
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertSame(login.get(), lifecycle.getTopActivity())
        assertSame(login.get(), lifecycle.getTopContext())
        login.get().finish()
        assertSame(main.get(), lifecycle.getTopActivity())
        assertTrue(lifecycle.isAppForeground())

        main.pause().stop()
        login.pause().stop()
        assertTrue(lifecycle.isAppBackground())
        assertFalse(lifecycle.isAppForeground())
        main.destroy()
        login.destroy()
        assertFalse(lifecycle.isAppAlive())
        assertNull(lifecycle.getTopActivity())

        val app = RuntimeEnvironment.getApplication()
        lifecycle.commonActivityLifecycleInterceptor = object : CommonActivityLifecycle.ICommonActivityLifecycleInterceptor {
            override fun aliveActivityCount() = 1
            override fun activeActivityCount() = 1
            override fun getTopContext(): Context = app
        }
        assertTrue(lifecycle.isAppAlive())
        assertTrue(lifecycle.isAppForeground())
        assertFalse(lifecycle.isAppBackground())
        assertSame(app, lifecycle.getTopContext())
    }

    @Test
    fun cachePathsAndAgreementLookup() {
        val root = FileUtil.getDataPath()
        assertTrue(root.endsWith("/"))
        assertEquals(root, CommonAppGlobal.CACHE_ROOT)
        assertEquals(root + "images/thumb/", CommonAppGlobal.CACHE_IMG_THUMB)
        assertEquals(root + "apk/", CommonAppGlobal.CACHE_APK_THUMB)
        assertEquals(AgreementType.AGREEMENT_TYPE_PRIVACY, AgreementType["privacy_agreement"])
        assertNull(AgreementType["AGREEMENT_TYPE_PRIVACY"])
    }
}
