/*
 * Acts as a guard screen: three pin views show random digits written as Chinese numerals, and the
 * user must tap the same digits in order on the NumberPadView. Each tap grades the first
 * still-enabled pin and disables it. After the third tap, success fires unlockSuccess. A miss
 * vibrates and shakes the pins. Both outcomes, and the close button, call randomizeDigits, which
 * restores the tags and enabled state that the tap handler relies on.
 */
package com.dratavia.abc.view.parent

import android.content.Context
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.R
import com.dratavia.abc.extensions.finishListener
import com.dratavia.abc.extensions.gone

class ParentConfirmView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * These are the numerals for 0 to 9, indexed by digit.
     */
    private val digits = arrayOf("零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖")
    /**
     * Holds the pins in entry order, so firstOrNull picks the next pin to grade.
     */
    private val pinViews: ArrayList<View> = ArrayList()

    var unlockSuccess: (() -> Unit)? = null

    var closeClick: (() -> Unit)? = null

    init {
        isFocusable = true
        isClickable = true
        LayoutInflater.from(context).inflate(R.layout.parent_confirm, this)
        pinViews.add(findViewById(R.id.parent_1))
        pinViews.add(findViewById(R.id.parent_2))
        pinViews.add(findViewById(R.id.parent_3))

        val numberPad = findViewById<NumberPadView>(R.id.numberPadView)
        numberPad.numClick = numClick@{ num ->
            val enable = pinViews.firstOrNull { it.isEnabled } ?: return@numClick
            println("$num ${enable?.tag} ${num == enable?.tag as? Int}")
            enable?.let {
                // The tag changes from the shown digit to 100 on a match, or to 0 on a miss. For
                // example, a pin showing 叁 has tag 3, so tapping 3 marks it 100 and tapping 5
                // marks it 0.
                it.tag = if (num == it.tag as? Int) 100 else 0
            }
            enable?.isEnabled = false
            // The outcome is checked 200 ms after each tap and acts only when no pin is left
            // enabled.
            numberPad.postDelayed(
                {
                    val all = pinViews.all { it.tag == 100 }
                    val noneEnabled = pinViews.none { it.isEnabled }
                    if (noneEnabled) {
                        if (all) {
                            unlockSuccess?.invoke()
                            randomizeDigits()
                        } else {
                            //拿到系统震动的服务
                            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            vibrator.vibrate(300)
                            // The shift moves up by 10 dp only on the Y axis. With repeatCount 2
                            // in REVERSE mode it plays three times: up, back, and up again.
                            val tran = TranslateAnimation(
                                0f,
                                0f,
                                0f,
                                -10 * resources.displayMetrics.density
                            )
                            tran.interpolator = LinearInterpolator()
                            tran.duration = 200
                            tran.repeatCount = 2
                            tran.repeatMode = Animation.REVERSE
                            tran.setFillBefore(true)
                            // The pins stay disabled during the shake. They are re-randomized
                            // through finishListener, and taps are ignored until then.
                            tran.finishListener {
                                randomizeDigits()
                            }
                            // One animation instance drives all three pins, so they move together.
                            pinViews.forEach {
                                it.startAnimation(tran)
                            }
                        }
                    }
                }, 200
            )
        }
        randomizeDigits()
        findViewById<ImageView>(R.id.parent_close).setOnClickListener {
            closeClick?.invoke()
            // Closing also reshuffles, so reopening never shows the previous digits or grades.
            randomizeDigits()
        }
    }

    fun setTime(time: String) {
        findViewById<TextView>(R.id.parent_time).text = time
    }

    private fun randomizeDigits() {
        (0..2).forEach {
            // Math.random() is below 1, so this yields 0 to 9. For example, 0.73 gives 7, shown as
            // 柒.
            val num = (Math.random() * 10).toInt()
            val textView = when (it) {
                0 -> findViewById<TextView>(R.id.parent_1)
                1 -> findViewById<TextView>(R.id.parent_2)
                else -> findViewById<TextView>(R.id.parent_3)
            }
            textView.text = digits[num]
            // Resetting the tag to the digit clears any earlier 100 or 0 grade before the next
            // attempt.
            textView.tag = num
            textView.isEnabled = true
        }
    }

    fun hideTime() {
        findViewById<TextView>(R.id.parent_time).gone()
    }
}
