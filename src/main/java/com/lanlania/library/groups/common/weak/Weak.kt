package com.lanlania.library.groups.common.weak

import java.lang.ref.WeakReference

import kotlin.reflect.KProperty

/**
 * 弱引用属性委托：var x by Weak { obj }，对象被回收后读到 null
 */
class Weak<T : Any>(initializer: () -> T?) {
    private var weakReference = WeakReference(initializer())

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = weakReference.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        weakReference = WeakReference(value)
    }
}
