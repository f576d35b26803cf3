/*
 * Shows a wrapping group of tag TextViews built from a list of Name objects; each tag displays
 * enName and reports clicks with its text and index. Children are positioned inside onMeasure
 * rather than onLayout. After measuring them, the code places them with either layoutWithoutMore,
 * which fills rows left to right and wraps, or layoutWithMore, which keeps one row followed by a
 * "more" text and icon. Tag items carry TAG_ITEM_TYPE in their view tag, which separates them from
 * the more views during width totals and placement. collapsed is set to false in init and never
 * changed, so measuring here always takes the wrapping path.
 */
package com.dratavia.abc.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dratavia.core.R
import com.dratavia.abc.bean.Name

/**
 * 标签云
 */
class TagCloudView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {

    private var names: List<Name>? = null
    private val inflater: LayoutInflater
    private var viewWidth = 0//view的宽
    private var viewHeight = 0//view的高
    private var layoutRes: Int = 0//自定义view的布局id

    private var moreIconWidth = 0//more图标的宽
    private var moreIconHeight = 0//more图标的高
    private var moreIcon: ImageView? = null

    private var moreTextWidth = 0//more文本的宽
    private var moreTextHeight = 0//more文本的高
    private var moreText: TextView? = null

    private val density: Float
    private val textSize: Float
    private val textColor: Int
    private val itemBackground: Int
    private val itemSpacing: Int   //item之间的flowlayout padding,左右
    private val itemPadding: Int//item之间的自己layout padding
    private val verticalSpacing: Int  //item之间的flowlayout padding,上下
    private val interceptDisabled: Boolean   //是否拦截事件
    private val moreIconRes: Int
    private var collapsed: Boolean
    private val showIcon: Boolean
    private val showText: Boolean
    private val moreLabel: String
    private var onTagClickListener: OnTagClickListener? = null

    companion object {
        private val TAG = TagCloudView::class.java.simpleName

        /**
         * Marker stored in each tag item's View.tag. Children with a null tag, such as the more
         * icon and text, are skipped when widths are summed and tags are placed.
         */
        private val TAG_ITEM_TYPE = 0x1
        private val DEFAULT_TEXT_SIZE = 14//sp
        private val DEFAULT_TEXT_COLOR_RES = R.color.black
        private val ITEM_BACKGROUND_RES = R.drawable.name_item_bac
        private val MORE_ICON_RES = R.drawable.user_birth_right
        private val DEFAULT_COLLAPSIBLE = false
        private val DEFAULT_SHOW_ICON = true
        private val DEFAULT_SHOW_TEXT = true
        private val ELLIPSIS_TEXT = " … "
        private val DEFAULT_INTERCEPT_ENABLED = true
    }


    init {
        setBackgroundColor(Color.WHITE)
        inflater = LayoutInflater.from(context)
        val rs = context.resources
        density = rs.displayMetrics.density
        textSize = DEFAULT_TEXT_SIZE.toFloat()
        // Holds a color resource id, not a color; setNames resolves it through resources.getColor.
        textColor = DEFAULT_TEXT_COLOR_RES
        itemBackground = ITEM_BACKGROUND_RES
        itemSpacing = (8 * density).toInt()
        itemPadding = (8 * density).toInt()
        verticalSpacing = (10 * density).toInt()
        interceptDisabled = DEFAULT_INTERCEPT_ENABLED
        moreIconRes = MORE_ICON_RES
        collapsed = DEFAULT_COLLAPSIBLE
        showIcon = DEFAULT_SHOW_ICON
        showText = DEFAULT_SHOW_TEXT
        moreLabel = "。。。"
    }

    /**
     * Sums every tag item's measured width plus one itemSpacing after each, then adds itemPadding
     * at both ends. Three 80 px tags with spacing and padding of 8 give 3 * 88 + 16 = 280.
     */
    private fun getTextTotalWidth(): Int {
        var sum = 0
        if (childCount == 0) return sum
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            // 靠这个tag区别text与icon+text的组合
            if (child.tag == null) {
                continue
            }
            var type = child.tag as Int
            when (type) {
                TAG_ITEM_TYPE//普通的文字
                -> sum += child.measuredWidth + itemSpacing
            }
        }
        sum += itemPadding * 2
        return sum
    }

    /**
     * 未禁用拦截且处于收起状态时拦截所有子view的事件
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning true sends every touch to this group, so tag clicks stop. Because
        // interceptDisabled is set to true in init, this falls through to the default behavior.
        return if (!interceptDisabled && collapsed) {
            //收起时拦截所有子view的点击事件
            true
        } else super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        //设置子view的宽高
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // The more views are added and measured only when collapsed, and they must be measured
        // before layoutWithMore reads their sizes.
        addMoreViews(widthMeasureSpec, heightMeasureSpec)
        // The chosen routine both places the children and returns the content height, which is
        // used when the height spec is not EXACTLY. verticalSpacing is passed as the starting top.
        val heightSum = if (collapsed) layoutWithMore(0, verticalSpacing) else layoutWithoutMore(0, verticalSpacing)
        val width = viewWidth
        val height = if (heightMode == View.MeasureSpec.EXACTLY) viewHeight else heightSum//精确模式下，父亲说多大就是多大
        setMeasuredDimension(width, height)


    }

    /**
     * 添加more与ellipsis item
     */
    private fun addMoreViews(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 只在收起状态下添加
        if (!collapsed) return
        if (showIcon) {
            moreIcon = ImageView(getContext())
            moreIcon!!.setImageResource(moreIconRes)
            val moreParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            moreIcon!!.setLayoutParams(moreParams)
            moreIcon!!.setScaleType(ImageView.ScaleType.CENTER_INSIDE)

            measureChild(moreIcon, widthMeasureSpec, heightMeasureSpec)

            // Stores the icon's measured size before it is added, so layoutWithMore can reserve
            // room for it at the right edge.
            moreIconWidth = moreIcon!!.getMeasuredWidth()
            moreIconHeight = moreIcon!!.getMeasuredHeight()
            addView(moreIcon)
        }
        if (showText) {
            moreText = inflater.inflate(layoutRes, null) as TextView
            //设置为包裹内容
            val moreTextParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            moreText!!.setLayoutParams(moreTextParams)
            // Shows moreLabel unless it is empty, in which case it shows the ellipsis.
            moreText!!.setText(if (moreLabel != "") moreLabel else ELLIPSIS_TEXT)

            measureChild(moreText, widthMeasureSpec, heightMeasureSpec)
            //这两个是经过测量的子view指定的尺寸
            moreTextHeight = moreText!!.getMeasuredHeight()
            moreTextWidth = moreText!!.getMeasuredWidth()
            addView(moreText)

            //给moreTv绑定事件
            moreText!!.setOnClickListener(OnClickListener { view -> onTagClickListener?.onTagClick(-1) })

        }
    }

    /**
     * 使用more字样进行汇总的布局
     *
     * @param leftPadding 左内边距
     * @param topPadding  上内边距
     * @return 布局高度
     */
    private fun layoutWithMore(leftPadding: Int, topPadding: Int): Int {
        var height = 0
        var lWidth = 0
        // Starts one itemSpacing in from leftPadding. From here, left tracks the right edge of the
        // last counted child.
        var left = leftPadding + itemSpacing
        var top = topPadding
        //排列标签item
        var freeWidth = viewWidth
        val textTotalWidth = getTextTotalWidth()
        // If all tags fit beside the icon, the more text is dropped and its width is no longer
        // reserved. For example, a total of 280 in a 400 px view with a 40 px icon keeps no more
        // text.
        if (textTotalWidth < freeWidth - moreIconWidth) {
            //不需要moreTv
            moreText = null
            moreTextWidth = 0
        }
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            lWidth = child.measuredWidth
            var lHeight = child.measuredHeight

            // The first child fixes the single row: top becomes its height plus itemSpacing and
            // serves as the row's bottom edge.
            if (i == 0) {
                left += lWidth
                height = lHeight + itemSpacing

                top = height
            } else {
                left += lWidth + itemPadding
            }

            val type = child.tag

            if (type == null) {
                continue
            }
            when (type) {
                TAG_ITEM_TYPE//普通的文字
                -> {
                    var lTop = top - lHeight
                    // Stops at the first tag that would leave no room for padding, two spacings,
                    // the more text and the icon. It steps left back so the more text follows the
                    // previous tag.
                    if (left + itemPadding + itemSpacing * 2 + moreTextWidth + moreIconWidth >= freeWidth) {
                        left -= lWidth + itemSpacing
                        break
                    }
                    // Horizontal positions in this routine are shifted right by verticalSpacing.
                    child.layout(left - lWidth + verticalSpacing, lTop, left + verticalSpacing, lTop + lHeight)

                }

                else -> {
                }
            }
        }

        //排列more部分
        if (moreText != null) {
            var lTop = top - moreTextHeight
            val lWidth = moreTextWidth
            // Places the more text just after the last tag laid out, with its bottom aligned to
            // the row's bottom edge.
            moreText!!.layout(left + itemSpacing + verticalSpacing,
                    lTop,
                    left + itemSpacing + verticalSpacing + lWidth,
                    lTop + moreTextHeight)
        }
        height = top + itemSpacing

        //摆放more图标
        if (moreIcon != null) {
            // Right-aligns the icon inside itemSpacing and centers it vertically within the
            // returned height.
            moreIcon!!.layout(viewWidth - moreIconWidth - itemSpacing,
                    (height - moreIconHeight) / 2,
                    viewWidth - itemSpacing,
                    (height - moreIconHeight) / 2 + moreIconHeight)
        }
        return height
    }

    /**
     * 扁平布局排列
     *
     * @param leftPadding 左内边距
     * @param topPadding  上内边距
     * @return 布局高度
     */
    private fun layoutWithoutMore(leftPadding: Int, topPadding: Int): Int {
        // Trace at density 1, width 200, children 80 by 30, spacing and padding 8: child 0 goes to
        // x 16–96, y 8–38, and child 1 goes to x 104–184. Child 2 pushes left to 264, so it wraps
        // to a new row ending at y 78 and sits at x 16–96. The returned height is 86.
        var height = 0
        var lWidth = 0
        var left = leftPadding
        var top = topPadding
        //遍历用于布局的所有子View
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            lWidth = child.measuredWidth
            var lHeight = child.measuredHeight
            // left becomes this child's right edge before padding, and the wrap test compares it,
            // plus padding and spacing, with viewWidth.
            left += lWidth + itemSpacing

            // The first child replaces top with its height plus itemSpacing, so topPadding only
            // affects the result when there are no children. top is always the bottom edge of the
            // current row.
            if (i == 0) {
                height = lHeight + itemSpacing
                top = height
            }
            //当 left+itemPadding+itemSpacing 超过view的宽度时，单行已放不下了
            if (left + itemPadding + itemSpacing > viewWidth) {
                //即单行已放不下了
                top += lHeight + verticalSpacing//每一行的同一个layout有相同的上下top值
                // The new row starts as if this child followed one itemSpacing, so its x matches
                // the first column. The row advance uses this child's height.
                left = itemSpacing + lWidth
                //说明自身的child就是自身左右内边距的一半，因为是两部分的内边距就重合了，中间只要给一份child间的padding即可
                child.layout(left - lWidth + itemPadding,
                        top - lHeight,
                        left + itemPadding,
                        top)
            } else {
                child.layout(left - lWidth + itemPadding,//初始时左内边距为0
                        top - lHeight,
                        left + itemPadding,
                        top)
            }


        }
        // The total height is the last row's bottom plus itemSpacing.
        height = top + itemSpacing

        return height

    }

    /**
     * Left empty because children are already positioned during onMeasure.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    /**
     * Returns the default layout params built from the XML attributes unchanged.
     */
    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        val layoutParams = super.generateLayoutParams(attrs)

        return layoutParams
    }

    /**
     * Rebuilds every child from names: existing views are removed and one TextView is added per
     * entry, while a null or empty list leaves the group empty. The entry at currPosition is
     * selected only when hasPitchOn is true, so its background can show a selected state.
     */
    fun setNames(names: List<Name>?, hasPitchOn: Boolean, currPosition:Int,click:(String,Int)->Unit) {
        this.names = names
        this.removeAllViews()
        if (names != null && names.size != 0) {
            for (i in names.indices) {
                var view= TextView(context)
                view.setBackgroundResource(itemBackground)
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)//sp
                view.setTextColor(resources.getColor(textColor))
                view.isSelected = hasPitchOn && i == currPosition
                view.setPadding((20 * density).toInt(), (7 * density).toInt(), (20 * density).toInt(), (7 * density).toInt())
                view.text=names[i].enName
                view.tag=TAG_ITEM_TYPE

                view.setOnClickListener(OnClickListener {
                    var index=i
                    // The click lambda gets the displayed text and index first, then any
                    // OnTagClickListener gets the same index.
                    click((it as TextView).text.toString(),index)
                    //给每个item设置上点击事件
                    if (null != this.onTagClickListener) {
                        this.onTagClickListener!!.onTagClick(index)
                    }
                })

                addView(view)
            }


        }
        // removeAllViews and addView already request a layout; this also schedules a redraw and
        // can be called from any thread.
        this.postInvalidate()

    }

    fun setOnTagClickListener(onTagClickListener: OnTagClickListener) {
        this.onTagClickListener = onTagClickListener
    }

    /**
     * Receives a tag's index, or -1 when the more text is clicked.
     */
    interface OnTagClickListener {
        fun onTagClick(position: Int)
    }
}
