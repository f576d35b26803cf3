/*
 * Shows the digits 0 to 9 as ten tappable cells in a grid of five columns and two rows, and
 * reports the tapped digit through numClick. Sizes come from styled attributes once, in init.
 * onMeasure keeps the given width and sets the height to two rows plus one gap. onLayout spreads
 * the five columns across that width.
 */
package com.dratavia.abc.view.parent

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.dratavia.core.R
import com.dratavia.abc.extensions.dimenInt

class NumberPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * 点击回调
     */
    var numClick: ((Int) -> Unit)? = null

    /**
     * Width taken from the incoming measure spec and stored for onLayout to spread the columns
     * over.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    private var itemHeight: Float = 0f
    private var itemWidth: Float = 0f
    private var textSize: Float = 0f
    private var rowSpacing: Float = 0f

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPadView)
        // The attributes are read by index: 0 is cell height, 3 is cell width, 1 is text size and
        // 2 is row gap. The fallbacks are raw pixels.
        itemHeight = typedArray.getDimension(0, 60f)
        itemWidth = typedArray.getDimension(3, 60f)
        textSize = typedArray.getDimension(1, 25f)
        rowSpacing = typedArray.getDimension(2, 25f)
        typedArray.recycle()

        (0..9).forEach {
            val cell = TextView(context)
            val params = LayoutParams(itemWidth.toInt(), itemHeight.toInt())
            cell.layoutParams = params
            cell.text = "$it"
            cell.setPadding(0, 0, 0, context.dimenInt(R.dimen.pt_3))
            cell.gravity = Gravity.CENTER
            cell.setTextColor(Color.WHITE)
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize)
            cell.setBackgroundResource(R.drawable.parent_number_bac)
            // The tag holds the digit, so the click listener reports it without looking at the
            // text.
            cell.tag = it
            cell.setOnClickListener { view ->
                numClick?.invoke(view.tag as Int)
            }
            addView(cell)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        //每个Cell之间的水平间距
        val cellSpacing = (measuredWidth - 5 * itemWidth) / 4

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val cellLeft = (itemWidth + cellSpacing) * (index % 5)
            // index / 5 is integer division, so cells 0 to 4 sit in row 0 and cells 5 to 9 in row
            // 1. With itemHeight 60 and spacing 25, cell 7 lands at left 170 and top 85.
            val cellTop: Float = index / 5 * (itemHeight + rowSpacing)
            // Cells are placed at itemWidth by itemHeight directly rather than at their measured
            // sizes.
            child.layout(
                cellLeft.toInt(),
                cellTop.toInt(),
                (cellLeft + itemWidth).toInt(),
                (cellTop + itemHeight).toInt()
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The height is fixed to the two rows, whatever the height spec allows.
        setMeasuredDimension(measuredWidth, ((itemHeight * 2) + rowSpacing).toInt())
    }
}
