/*
 * Supplies a FlowableConverter for Flowable.to that wraps the upstream in an AutoDisposeFlowable
 * bound to the given lifecycle owner, which may be null.
 */
package com.lanlania.library.groups.autodispose

import androidx.lifecycle.LifecycleOwner

import io.reactivex.FlowableConverter

import kotlin.jvm.JvmStatic

object AutoDispose {

    /**
     * 将Flowable转换为感知生命周期的AutoDisposeFlowable
     * 使用方法
     * ...
     * .to(AutoDispose.autoDispose(lifecycleOwner))
     */
    @JvmStatic
    fun <T : Any> autoDispose(lifecycleOwner: LifecycleOwner?) =
            FlowableConverter<T, AutoDisposeFlowable<T>> {
                AutoDisposeFlowable(it, lifecycleOwner)
            }
}
