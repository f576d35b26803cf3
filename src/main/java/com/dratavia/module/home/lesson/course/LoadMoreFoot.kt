/*
 * Serves as an empty refresh footer for SmartRefreshLayout: a plain View that draws nothing and
 * ignores every drag, animation and state callback. LessonCourseFragment installs it full width
 * and one pixel tall, so load-more shows no visible indicator. Only the layout's listeners and
 * finish calls have any effect.
 */
package com.dratavia.module.home.lesson.course

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class LoadMoreFoot @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr), RefreshFooter {

    /**
     * FixedBehind keeps the footer still behind the content instead of moving it with the scroll.
     */
    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.FixedBehind

    override fun getView(): View = this

    /**
     * Returning 0 lets the layout finish loading without waiting for any footer animation.
     */
    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        return 0
    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {

    }

    override fun onInitialized(kernel: RefreshKernel, height: Int, extendHeight: Int) {
    }

    override fun isSupportHorizontalDrag() = false

    /**
     * Returning true reports the no-more-data state as handled, even though nothing is drawn for
     * it.
     */
    override fun setNoMoreData(noMoreData: Boolean): Boolean = true

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, extendHeight: Int) {
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
    }

    override fun setPrimaryColors(vararg colors: Int) {}

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, extendHeight: Int) {
    }

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, headerHeight: Int, extendHeight: Int) {

    }
}
