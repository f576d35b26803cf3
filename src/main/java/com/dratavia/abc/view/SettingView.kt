/*
 * Draws a single settings row on a Canvas: an optional leading icon, a text label, an optional
 * trailing icon and a bottom divider line. The init block reads every size, color, drawable and
 * flag once from the SettingCell styleable attributes, falling back to density-based defaults.
 * onMeasure caches the spec sizes in viewWidth and viewHeight, and onDraw positions every element
 * from those cached values, so the drawing is only correct after a measure pass.
 */
package com.dratavia.abc.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.dratavia.core.R
import com.dratavia.abc.extensions.dimen

class SettingView@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    // 获取View的宽度和高度
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    // 画笔
    private val paint = Paint()
    /**
     * Reused by onDraw to receive the text's measured bounds from getTextBounds on each draw.
     */
    private val bounds= Rect()
    private val density=resources.displayMetrics.density

    //定义左侧icon
    private var iconWidth: Float
    private var iconHeight: Float
    private var iconMarginStart: Float
    private var iconLeft: Float
    private var iconDrawable:Drawable?

    //定义中间文本内容
    private var text: String?
    private var textSize: Float
    private var textColor: Int
    private var textStartX: Float

    //右侧icon
    private var endDrawable:Drawable?
    private var endIconMargin: Float
    private var endIconHeight: Float
    private var endIconWidth: Float

    //底部divider
    private var showDivider: Boolean
    private var dividerColor: Int
    private var dividerStartX: Float
    private var dividerEndMargin: Float

    init {
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false)
        //读取xml属性参数
        val typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.SettingCell
        )
        // Attributes are read by raw index into the SettingCell array, so these numbers must match
        // that styleable's attribute order. Adding or removing an attribute there shifts them.
        iconWidth=typedArray.getDimension(12,0f)
        iconHeight=typedArray.getDimension(10,0f)
        iconMarginStart=typedArray.getDimension(8,24*density)
        iconLeft=typedArray.getDimension(11,context.dimen(R.dimen.pt_20))
        iconDrawable=typedArray.getDrawable(9)

        text = typedArray.getString(16)
        // Unset dimensions fall back to dp values multiplied by density, so 16 dp at density 2
        // gives a 32 px text size.
        textSize=typedArray.getDimension(14,density*16)
        textColor=typedArray.getColor(13,Color.parseColor("#333333"))
        textStartX=typedArray.getDimension(15,context.dimen(R.dimen.pt_54))

        endDrawable=typedArray.getDrawable(0)
        endIconMargin=typedArray.getDimension(3,density*16)
        endIconHeight=typedArray.getDimension(2,16*density)
        endIconWidth=typedArray.getDimension(1,23*density)

        showDivider=typedArray.getBoolean(4,true)
        dividerColor=typedArray.getColor(5,Color.parseColor("#F5F5FA"))
        dividerStartX=typedArray.getDimension(7,density*20)
        dividerEndMargin=typedArray.getDimension(6,20*density)

        //把参数回收
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 获取宽-测量规则的大小
        val sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec)

        // 获取高-测量规则的大小
        val sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // Stores the spec sizes, not the dimensions chosen by super, so with an AT_MOST or
        // UNSPECIFIED spec they can differ from the view's real size.
        viewWidth = sizeWidth
        viewHeight = sizeHeight
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        //左侧icon
        val icon = iconDrawable
        if (icon != null) {
            // Centers the icon vertically: with viewHeight 120 and iconHeight 40 the icon spans y
            // 40 to 80, and it starts horizontally at iconLeft.
            val top=(viewHeight-iconHeight)/2
            icon.setBounds(iconLeft.toInt(),
                    top.toInt(),
                    (iconLeft+iconWidth).toInt(),
                    (top+iconHeight).toInt())
            icon.draw(canvas)
        }
        //画中间文本
        val txt = text
        if (txt != null) {
            //抗锯齿
            paint.setAntiAlias(true)
            //画笔颜色
            paint.setColor(textColor)
            //绘制文字大小
            paint.setTextSize(textSize)
            //文字对齐方式
            paint.setTextAlign(Paint.Align.LEFT)
            paint.getTextBounds(txt, 0, txt.length, bounds)
            // Places the middle of the text's bounds at the middle of the view. Because bounds.top
            // is negative above the baseline, viewHeight 100 with top -30 and bottom 6 gives a
            // baseline of (100 + 24) / 2 - 1 = 61, and the glyphs span 31 to 67.
            canvas?.drawText(txt, textStartX, (viewHeight - (bounds.top + bounds.bottom)) / 2f-1, paint)
        }
        //画尾部icon
        val endIcon = endDrawable
        if (endIcon != null) {
            val top=(viewHeight-endIconHeight)/2
            // Right-aligns the trailing icon, leaving endIconMargin between its right edge and the
            // view's right edge.
            endIcon.setBounds((viewWidth-endIconMargin-endIconWidth).toInt(),
                    top.toInt(),
                    (viewWidth-endIconMargin).toInt(),
                    (top+endIconHeight).toInt())
            endIcon.draw(canvas)
        }
        //底部divider
        if(showDivider){
            // The same paint is used for the text, which sets its color again on every draw, so
            // changing the color and stroke width here does not carry over into the next text
            // draw.
            paint.setColor(dividerColor);
            // A one-dp stroke centered at viewHeight - density / 2 covers exactly the last dp of
            // the view. At density 2 it spans y from h - 2 to h.
            paint.setStrokeWidth(density);
            canvas?.drawLine(dividerStartX,
                    viewHeight - density / 2,
                    viewWidth.toFloat() - dividerEndMargin,
                    viewHeight - density / 2,
                    paint)
        }
    }

}
