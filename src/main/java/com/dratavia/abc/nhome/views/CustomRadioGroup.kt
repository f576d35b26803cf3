/*
 * Linear group whose direct CompoundButton children are kept exclusive through an optional filter
 * listener, and which paints a red dot above and to the right of the center of each child whose id
 * is registered. updateCheckedId edits the registered ids under a lock and requests a redraw.
 * dispatchDraw reads the same list under that lock after the children have been drawn.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.core.view.children
import com.dratavia.core.R

/**
 * 自定义单选按钮组，实现在选项右上方显示一个红点的效果
 */
class CustomRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), CompoundButton.OnCheckedChangeListener {

    //红点相对选项中心的偏移
    private var offsetX: Float = 12f
    private var offsetY: Float = 12f
    private var radius: Float = 6f
    //画笔
    private val paint = Paint()

    /**
     * Ids of the children that get a dot; updateCheckedId and dispatchDraw both lock on this list.
     */
    private val checkedIds = ArrayList<Int>()

    init {
        //红点画笔
        paint.isAntiAlias = true
        paint.color = Color.RED
        paint.style = Paint.Style.FILL
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomRadioGroup)
        offsetX = typedArray.getDimension(0, 12f)
        offsetY = typedArray.getDimension(1, 12f)
        radius = typedArray.getDimension(2, 6f)
        typedArray.recycle()
    }

    //更新需要绘制红点的对象的id
    fun updateCheckedId(id: Int, checked: Boolean) = synchronized(checkedIds) {
        // Adding an id that is already present changes nothing and skips the redraw, while
        // removing always redraws, even when the id was absent.
        if(checked) {
            if(!checkedIds.contains(id)) {
                checkedIds.add(id)
                postInvalidate()
            }
        } else {
            checkedIds.remove(id)
            postInvalidate()
        }
    }

    //绘制完子布局后绘制红点
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if(checkedIds.isNotEmpty()) synchronized(checkedIds) {
            //针对记录的每个id绘制红点
            checkedIds.forEach { id ->
                val rb = findViewById<View>(id)
                // Example: a child at left 100 with width 40, top 0 and height 40, with 12 px
                // offsets, gets a dot centered at (132, 8).
                canvas?.drawCircle(rb.left + rb.width/2f + offsetX, rb.top + rb.height/2f - offsetY, radius, paint)
            }
        }
    }

    //子布局填充完成
    override fun onFinishInflate() {
        super.onFinishInflate()
        //注册子布局互斥单选
        this.children.forEach {
            if(it is CompoundButton) {
                it.setOnCheckedChangeListener(this)
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if(isChecked) {
            // Without a listener nothing happens, so a newly checked button leaves the others
            // checked. The listener answers through the lambda: true unchecks every other child
            // and false unchecks this button. Each uncheck calls back here with false, which is
            // ignored.
            checkedChangedListener?.invoke(this, buttonView?.id) {
                if(it) {
                    //符合取消原来选择的判断，取消原来选择
                    this.children.forEach { child ->
                        if(child != buttonView) {
                            (child as? CompoundButton)?.isChecked = false
                        }
                    }
                } else {
                    //取消选中当前的CompoundButton
                    buttonView?.isChecked = false
                }
            }
        }
    }

    //子布局点击事件的过滤监听，用于实现嵌套的按钮点击事件的拦截。
    var checkedChangedListener: ((CustomRadioGroup, Int?, (Boolean)->Unit)->Unit)? = null
}
