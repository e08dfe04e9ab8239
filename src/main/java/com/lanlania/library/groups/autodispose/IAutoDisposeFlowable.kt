/*
 * Exposes the downstream subscriber that an auto-dispose delegate wraps, as
 * AutoDisposeFlowableDelegate does.
 */
package com.lanlania.library.groups.autodispose

import io.reactivex.FlowableSubscriber

interface IAutoDisposeFlowable<T : Any> {
    fun getFlowableSubscriber(): FlowableSubscriber<T>
}
