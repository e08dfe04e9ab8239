/*
 * Wraps an upstream Flowable so that its downstream subscriber is tied to a LifecycleOwner. Each
 * subscription goes through AutoDisposeFlowableDelegate, which forwards every signal unchanged and
 * registers itself on the owner's lifecycle when built. On ON_DESTROY the delegate removes itself
 * and disposes or cancels the downstream subscriber if that subscriber is a Disposable or
 * Subscription. When the stream completes or fails on its own, the delegate first posts its
 * removal to the main thread, then passes the terminal signal on.
 */
package com.lanlania.library.groups.autodispose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import io.reactivex.Flowable
import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class AutoDisposeFlowable<T : Any>(
    private val upStream: Flowable<T>,
    private val lifecycleOwner: LifecycleOwner?
) : Flowable<T>() {

    override fun subscribeActual(s: Subscriber<in T>) {
        val d = s as FlowableSubscriber<T>
        upStream.subscribe(AutoDisposeFlowableDelegate(d, lifecycleOwner))
    }

    /**
     * 将Observer代理进行了生命周期感知。当接收到销毁事件后主动的切断Observer的引用链
     */
    class AutoDisposeFlowableDelegate<T : Any>(
        private val delegateObserver: FlowableSubscriber<T>,
        private val lifecycleOwner: LifecycleOwner?
    ) : FlowableSubscriber<T>, LifecycleObserver,IAutoDisposeFlowable<T>{

        init {
            try {
                // A null owner skips registration; any Exception or Error thrown here is printed
                // and swallowed, leaving a delegate that only forwards signals.
                lifecycleOwner?.lifecycle?.addObserver(this)
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: Error) {
                e.printStackTrace()
            }
        }

        /**
         * ON_ANY delivers every event together with its source, so removal uses the source's
         * lifecycle and every event except ON_DESTROY is ignored.
         */
        @OnLifecycleEvent(value = Lifecycle.Event.ON_ANY)
        fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                //释放Observer
                source.lifecycle.removeObserver(this@AutoDisposeFlowableDelegate)
                if (delegateObserver is Disposable) {//如果可能就切断流
                    if (!delegateObserver.isDisposed) {
                        delegateObserver.dispose()
                    }
                } else if (delegateObserver is Subscription) {
                    delegateObserver.cancel()
                }
            }
        }

        override fun onComplete() {
            unregister()
            delegateObserver.onComplete()
        }

        override fun onError(t: Throwable?) {
            unregister()
            delegateObserver.onError(t)
        }

        /**
         * A stream that ends by itself no longer needs the lifecycle. The lifecycle is touched on
         * the main thread only, since the stream may end on another one.
         */
        private fun unregister() {
            AndroidSchedulers.mainThread().scheduleDirect { lifecycleOwner?.lifecycle?.removeObserver(this) }
        }

        override fun onNext(t: T) {
            delegateObserver.onNext(t)
        }

        override fun onSubscribe(s: Subscription) {
            // The upstream Subscription goes straight downstream, so requests and cancellation
            // bypass this delegate.
            delegateObserver.onSubscribe(s)
        }

        override fun getFlowableSubscriber(): FlowableSubscriber<T> {
            return delegateObserver
        }
    }

}
