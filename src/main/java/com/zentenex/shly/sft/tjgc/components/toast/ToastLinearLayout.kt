/*
 * Slides the first child in from above and back out again, like a toast. Attaching schedules the
 * show slide after 200 ms. That slide moves the child from minus its own measured height down to
 * yOffset over ANIM_DURATION. When the show slide ends and the layout still has a parent, the hide
 * runnable is posted for 2000 ms later. The hide slides the child from wherever it is back to
 * minus its height. Detaching cancels both animators and drops any pending runnables.
 */
package com.zentenex.shly.sft.tjgc.components.toast

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.lanlania.library.groups.common.util.DensityUtil

public class ToastLinearLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val ANIM_DURATION = 300L

    internal var showAnimator: ObjectAnimator? = null
    private var hiddenAnimator: ObjectAnimator? = null

    // Runnable(立即开启动画)
    internal var hiddenAnimRunnable = Runnable { hiddenAnim() }

    private var showAnimRunnable = Runnable { showAnim() }

    /**
     * Resting distance of the child below the top edge, 45 dp turned into pixels.
     */
    private var yOffset: Float = DensityUtil.dp2px(45.0f).toFloat()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showAnimDelay()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling also fires the end listener, which can post the hide runnable, so the
        // callbacks are removed only after both cancels.
        showAnimator?.cancel()
        hiddenAnimator?.cancel()

        //remove没有开始的动画
        removeCallbacks(showAnimRunnable)
        removeCallbacks(hiddenAnimRunnable)
    }

    /**
     * 延时开始显示动画
     */
    private fun showAnimDelay() {
        // Removing first keeps at most one pending show if the view is attached again before the
        // delay passes.
        removeCallbacks(showAnimRunnable)
        postDelayed(showAnimRunnable, 200)
    }

    /**
     * 窗口显示动画(从上往下滑出)
     */
    private fun showAnim() {
        // With no child there is nothing to slide, so no show runs and no hide is ever scheduled.
        val targetView = getChildAt(0) ?: return
        showAnimator = ObjectAnimator.ofFloat(targetView, "translationY", -targetView.measuredHeight.toFloat(), yOffset)
        showAnimator?.duration = ANIM_DURATION
        showAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?, isReverse: Boolean) {
                super.onAnimationStart(animation, isReverse)
                targetView.alpha = 1f
            }

            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                showAnimator = null
                // The end callback also runs after a cancel; the parent check skips the hide once
                // the layout has been taken out of its parent.
                if (parent != null) {
                    removeCallbacks(hiddenAnimRunnable)
                    postDelayed(hiddenAnimRunnable, 2000)
                }
            }
        })
        showAnimator?.start()
    }

    /**
     * 窗口隐藏动画
     */
    private fun hiddenAnim() {
        if (parent != null) {
            val targetView = getChildAt(0) ?: return
            // Starting from the current translationY keeps the hide continuous even if the show
            // slide stopped partway.
            hiddenAnimator = ObjectAnimator.ofFloat(targetView, "translationY",
                    targetView.translationY, -targetView.measuredHeight.toFloat()
            )
            hiddenAnimator?.duration = ANIM_DURATION
            hiddenAnimator?.start()
        }
    }
}
