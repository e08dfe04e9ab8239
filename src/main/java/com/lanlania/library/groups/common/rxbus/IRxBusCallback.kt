package com.lanlania.library.groups.common.rxbus

interface IRxBusCallback<T> {
    fun receive(event: T)
}
