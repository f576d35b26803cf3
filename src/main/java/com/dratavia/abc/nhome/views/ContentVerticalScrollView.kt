/*
 * Scroll view that calls a load callback when the finger lifts after a drag longer than the touch
 * slop while the content is at the top, and passes every scroll change on to a listener. The top
 * check relies on scrollY, which onScrollChanged keeps current. setLoad and setEnable let the
 * owner hold the callback back while a load runs or when loading is switched off.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView

/**
 * 自定义滚动视图，继承自NestedScrollView
 */
class ContentVerticalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleInt: Int = 0
) : NestedScrollView(context, attrs) {
    //滚动内容高度
    private var contentHeight: Int = 0
    //滚动距离
    private var scrollY: Int = 0
    //是否正在加载数据
    private var isLoading: Boolean = false
    //是否允许触发加载
    private var enabled = true
    //按下时的Y坐标
    private var downY = 0f
    //是否正在拖动
    private var isDragging = false

    //设置是否正在加载数据
    fun setLoad(loading: Boolean) {
        // While true, ACTION_UP never fires the load callback.
        this.isLoading = loading
    }

    //设置是否允许触发加载
    fun setEnable(enable: Boolean) {
        enabled = enable
    }

    //加载数据监听
    private var loadDataListener: ActionCallback? = null

    fun setOnLoadDataListener(listener: ActionCallback?) {
        loadDataListener = listener
    }

    //滚动监听
    private var scrollListener: OnInsetsChangedListener? = null

    fun setOnScrollChangedListener(listener: OnInsetsChangedListener) {
        this.scrollListener = listener
    }

    //布局完成后计算内容高度
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The child's height plus its vertical margins; for example, a 500 px child with 10 px top
        // and bottom margins gives 520.
        val child = getChildAt(0)
        //子布局
        val layoutParams = child.layoutParams as FrameLayout.LayoutParams
        //子布局的高度加上外边距
        contentHeight = child.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin
    }

    //触摸事件
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            //根据触摸动作处理
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Start point of the gesture; ACTION_UP measures the drag from here.
                    downY = ev.y
                    //是否正在拖动
                    isDragging = false
                }

                MotionEvent.ACTION_MOVE -> {
                    isDragging = true
                }

                // The distance is absolute, so a drag up and a drag down of the same length count
                // alike.
                MotionEvent.ACTION_UP -> {
                    //移动距离
                    val dy = Math.abs(ev.y - downY)
                    //系统判定滑动的最小距离
                    val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
                    // All four must hold. For example, with a slop of 24, a 40 px drag at scroll
                    // position 0 fires, but the same drag after scrolling down 1 px does not.
                    if (dy > scaledTouchSlop && scrollY == 0 && !isLoading && enabled) {
                        loadDataListener?.onAction()
                    }
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    //滚动事件
    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop)
        //滚动距离
        this.scrollY = top
        // scrollY has just been stored for the top check in onTouchEvent, and the listener
        // receives the same four values.
        scrollListener?.onInsetsChanged(left, top, oldLeft, oldTop)
    }
}
