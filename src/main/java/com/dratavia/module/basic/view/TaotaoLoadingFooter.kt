/*
 * Serves as the load-more footer for the SmartRefreshLayout library and shows the taotao_loading
 * frame animation with bottom padding. onStartAnimator starts the frames, and onFinish stops them
 * after a delay. setNoMoreData hides the view when no more pages remain; the other callbacks do
 * nothing.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.dratavia.module.basic.R
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class TaotaoLoadingFooter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr), RefreshFooter {

    init {
        this.setImageResource(R.drawable.taotao_loading)
        // 10 dp of bottom padding converted to pixels; at density 3 that is 30 px.
        setPadding(0, 0, 0, (context.resources.displayMetrics.density * 10).toInt())
    }

    override fun isSupportHorizontalDrag(): Boolean {
        return false
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        return SpinnerStyle.Translate
    }

    override fun getView(): View = this@TaotaoLoadingFooter

    override fun setPrimaryColors(vararg colors: Int) {

    }

    /**
     * Returns a 500 ms close delay to the layout while stopping the frames 800 ms after this call,
     * so they keep playing past the delay.
     */
    override fun onFinish(refreshLayout: RefreshLayout, isSuccess: Boolean): Int {
        postDelayed({ (drawable as AnimationDrawable).stop() }, 800L)
        return 500
    }

    /**
     * INVISIBLE keeps the footer's space in the layout; returning true tells the layout that the
     * footer handled the no-more-data state.
     */
    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        visibility = if (noMoreData) View.INVISIBLE else View.VISIBLE
        return true
    }

    override fun onInitialized(kernel: RefreshKernel, height: Int, maxDragHeight: Int) {

    }

    override fun onHorizontalDrag(percent: Float, offset: Int, height: Int) {

    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {

    }

    override
    fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        (drawable as AnimationDrawable).start()
    }

    override
    fun onMoving(isDragging: Boolean, percent: Float, offset: Int, headerHeight: Int, maxDragHeight: Int) {}

    override
    fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {

    }

}
