package com.lanlania.library.groups.common.rxbus

import androidx.lifecycle.LifecycleOwner

import com.lanlania.library.groups.autodispose.AutoDispose

import io.reactivex.processors.PublishProcessor

import kotlin.jvm.JvmStatic

/**
 * 事件总线：post 的事件只送到当时已注册、且 owner 尚未 ON_DESTROY 的回调，在 post 的线程上送达
 */
class RxBus private constructor() {
    private val processor = PublishProcessor.create<Any>().toSerialized()

    fun post(event: Any) {
        processor.onNext(event)
    }

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun getInstance() = instance

        /**
         * 注册 type 类型的事件，owner 到 ON_DESTROY 时自动解除
         */
        @JvmStatic
        fun <T : Any> registerCommonBindLifecycle(type: Class<T>, owner: LifecycleOwner, callback: IRxBusCallback<T>) {
            instance.processor.ofType(type)
                    .onBackpressureBuffer()
                    .`as`(AutoDispose.autoDispose<T>(owner))
                    .subscribe { callback.receive(it) }
        }
    }
}
