/*
 * Shows a vertical wheel of strings where the row that settles in the middle is the selection.
 * Styling is read once at construction. A LinearLayoutManager rescales every child on each scroll
 * step, and a LinearSnapHelper settles the nearest row at the center. The inner adapter pads the
 * data with blank rows at both ends so the first and last strings can reach the middle. Row size
 * is taken from the last measured height when a row is created.
 */
package com.dratavia.abc.view.pickerme

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.R

class PickerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var textSize: Float
    private var lineWidth: Float
    private var lineColor: Int
    private var visibleCount: Int  //可见个数

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    private var itemHeight: Int = 0 //条目高度
    //辅助画笔
    private val linePaint: Paint = Paint()

    /**
     * Returns the adapter position of the top fully visible row. Because the first visibleCount/2
     * positions are padding, this equals the data index of the centered string: with visibleCount
     * 5, items[4] sits at position 6 while the top row is position 4.
     */
    fun getCurrentItem(): Int {
            val layoutManager = layoutManager as LinearLayoutManager
            return layoutManager.findFirstCompletelyVisibleItemPosition()
        }

    init {
        //获取自定义属性
        val typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.PickerView)
        textSize = typedArray.getDimension(3, 25f)
        lineWidth = typedArray.getDimension(1, 3f)
        lineColor = typedArray.getColor(0, Color.GRAY)
        visibleCount = typedArray.getInt(2, 5)
        typedArray.recycle()

        layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(getContext()) {
            override fun scrollVerticallyBy(dy: Int, recycler: androidx.recyclerview.widget.RecyclerView.Recycler?, state: androidx.recyclerview.widget.RecyclerView.State?): Int {
                //在这里滑动时，给子View改变缩放比例
                scaleAllChildren()
                // Children are scaled from their positions before super applies dy.
                return super.scrollVerticallyBy(dy, recycler, state)
            }
        }

        adapter = PickerAdapter(this, textSize)

        //select the center item
        val snapHelper = androidx.recyclerview.widget.LinearSnapHelper()
        // After a drag or fling the helper brings the row nearest the center to rest there.
        snapHelper.attachToRecyclerView(this)

        //remove border shadow animation
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * 给子View改变缩放比例
     */
    private fun scaleAllChildren() {
        var child: View?
        for (i in 0 until childCount) {
            child = getChildAt(i)
            applyScale(child)
        }
    }

    private fun applyScale(child: View?) {
        // offset is half a row. With viewHeight 500 and visibleCount 5, rows are 100 tall and
        // offset is 50. The middle row (top 200) gets 0.5 + 250/500 = 1.0 and the top row (top 0)
        // gets 0.6. The bottom row (top 400) gets 1.4, which the two steps below fold back to 0.6.
        val offset = viewHeight / visibleCount / 2.0f
        if (child != null) {
            var scale = 0.5f + (offset + child.top) / viewHeight
            if (scale > 1.0f) {
                scale -= 2.0f
            }

            if (scale < 0) {
                scale *= -1
            }

            child.scaleX = (scale)
            child.scaleY = (scale)
            child.alpha = scale
        }
    }

    /**
     * 设置数据
     */
    fun setItems(items: Array<String>, currentItem: Int) {
        (adapter as PickerAdapter).setItems(items)

        (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(currentItem, 0)

        //reset the state of all items
        post { scaleAllChildren() }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        //draw two lines
        linePaint.strokeWidth = lineWidth
        linePaint.color = lineColor
        // With five visible rows, the lines sit 2 and 3 row heights down, bracketing the middle
        // row.
        canvas?.drawLine(0f, (itemHeight * 2).toFloat(), viewWidth.toFloat(), (itemHeight * 2).toFloat(), linePaint)
        canvas?.drawLine(0f, (viewHeight - itemHeight * 2).toFloat(), viewWidth.toFloat(), (viewHeight - itemHeight * 2).toFloat(), linePaint)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)

        viewWidth = View.MeasureSpec.getSize(widthSpec)
        viewHeight = View.MeasureSpec.getSize(heightSpec)

        // Integer division drops leftover pixels.
        itemHeight = viewHeight / visibleCount
    }

    /**
     * 内部Adapter
     */
    private class PickerAdapter(private val pickerView:PickerView, private val textSize: Float) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
        private var items:Array<String> = arrayOf()

        /**
         * viewType:0代表首尾的占位条目 1代表中间的正常数据
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            val textView = TextView(viewGroup.context)
            //每个Item设置高度一样
            textView.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(pickerView.viewWidth, pickerView.viewHeight / pickerView.visibleCount)

            textView.gravity = Gravity.CENTER
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            //未修改赋一个初始值
            textView.setTextColor(Color.parseColor("#333333"))

            return object : androidx.recyclerview.widget.RecyclerView.ViewHolder(textView) {

            }//创建一个自定义的viewHolder
        }

        override fun getItemCount(): Int {
            // Adds visibleCount/2 blank rows at each end, so 3 strings with visibleCount 5 give 7
            // positions. An empty array yields no rows, not even padding.
            return if (items.size == 0) 0 else items.size + pickerView.visibleCount - 1
        }

        override fun getItemViewType(position: Int): Int {
            // With 3 strings and visibleCount 5, positions 0, 1, 5 and 6 are padding and 2..4 hold
            // data.
            return if (position < pickerView.visibleCount / 2 || position > items.size + pickerView.visibleCount / 2 - 1) {
                0
            } else 1

        }

        override fun onBindViewHolder(androidViewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == 1) {
                (androidViewHolder.itemView as TextView).text = items[position - pickerView.visibleCount / 2]
            }//首尾占位的itemView不需要替换
        }

        fun setItems(array: Array<String>) {
            this.items = array

            notifyDataSetChanged()
        }
    }
}
