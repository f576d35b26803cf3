/*
 * Shows six medal images in a row, greyed out by a zero-saturation filter, plus one shine image.
 * onLayout centres the medals and never places the shine. setMedals removes the grey from the
 * medals whose ids are listed and moves an animated shine over any that were still grey.
 * getMedalRect gives the on-screen bounds of the first listed medal that is still grey.
 * currentStars is a separate counter that none of the images read.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import com.dratavia.core.R
import com.dratavia.abc.bean.MedalInfo
import com.dratavia.abc.extensions.print
import kotlin.jvm.JvmOverloads

class MedalView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Medal side length in pixels, read from styleable index 1; spacing comes from index 2, and
     * both are 0 when unset.
     */
    private val medalSize: Int
    private val medalSpacing: Int
    private val shineView: ImageView
    private var shineSize: Int

    /**
     * Changed only by resetStars and addStar.
     */
    var currentStars = 0


    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MedalView)
        medalSize = array.getDimension(1, 0f).toInt()
        medalSpacing = array.getDimension(2, 0f).toInt()
        array.recycle()

        val colorMatrix = ColorMatrix()
        // Zero saturation draws medals in greyscale; a medal counts as earned once its filter is
        // cleared.
        colorMatrix.setSaturation(0f)
        val colorFilter = ColorMatrixColorFilter(colorMatrix)

        for (i in 1..6) {
            val imageView = ImageView(context)
            imageView.layoutParams = LayoutParams(medalSize, medalSize)
            imageView.colorFilter = colorFilter
            // The tag "20" plus i (201 to 206) is what setMedals looks up by medalId, and it also
            // matches drawable names medal_201 to medal_206.
            imageView.tag = "20$i"
            imageView.setImageResource(
                resources.getIdentifier(
                    "medal_20$i",
                    "drawable",
                    context.packageName
                )
            )
            addView(imageView)

        }
        shineView = ImageView(context)
        // At twice the medal size, the shine overhangs each side by half a medal.
        shineSize = (medalSize * 2f).toInt()
        shineView.layoutParams = LayoutParams(shineSize, shineSize)
        addView(shineView)

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // childCount - 1 leaves out the shine; for example, width 1000 with medal 100, spacing 20
        // and six medals gives a start offset of (1000 - 600 - 100) / 2 = 150.
        var offset =
            (measuredWidth - medalSize * (childCount - 1) - medalSpacing * (childCount - 2)) / 2
        val top = (measuredHeight - medalSize) / 2
        for (i in 0 until childCount - 1) {
            val imageView = getChildAt(i)
            // Using measuredHeight - top as the bottom keeps each medal vertically centred.
            imageView.layout(offset, top, offset + medalSize, measuredHeight - top)
            offset += (medalSize + medalSpacing)
        }
    }

    fun setMedals(list: List<MedalInfo>) {
        val medals = list.map {
            findViewWithTag<ImageView>("${it.medalId}")
        }
        medals.forEach {
            // Only medals that are still grey get the shine; if several are newly earned, it ends
            // up on the last one in the list.
            if (it.colorFilter != null) {
                // For example, a medal of 100 gives a shine of 200 and an offset of 50.
                val offset = (shineSize - medalSize) / 2
                shineView.layout(
                    it.left - offset,
                    it.top - offset,
                    it.right + offset,
                    it.bottom + offset
                )
                shineView.clearAnimation()
                shineView.setImageResource(R.drawable.room_medal_amazing)
                (shineView.drawable as AnimationDrawable).start()
            }
            // Clearing the filter marks the medal as earned, so later calls do not shine it again.
            it.colorFilter = null
        }

    }

    fun getMedalRect(list: List<MedalInfo>): Rect {
        val rect = Rect()
        val medals = list.map {
            findViewWithTag<ImageView>("${it.medalId}")
        }
        // The rect stays empty when every listed medal is already coloured.
        medals.firstOrNull { it.colorFilter != null }?.getGlobalVisibleRect(rect)
        rect.toString().print("CourseEncourage")
        return rect
    }

    fun resetStars() {
        currentStars = 0
    }

    fun addStar() {
        currentStars++
    }
}
