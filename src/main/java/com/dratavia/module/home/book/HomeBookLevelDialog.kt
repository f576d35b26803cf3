/*
 * Shows a drop-down list of levels, placed by the top and right offsets in its arguments. It
 * builds one bold text row per level string, marking the row equal to the current level with its
 * own colour and a checked drawable. It then animates the panel's height open while turning the
 * arrow. Tapping a row passes that row's level to the listener set through setLevelChangeListener
 * and dismisses the dialog, while tapping the header only dismisses.
 */
package com.dratavia.module.home.book

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.home.R
import kotlinx.android.synthetic.main.home_book_dialog_level.*

class HomeBookLevelDialog : BaseDialog<Int>() {

    // Stays null until setLevelChangeListener is called, and then a row tap only dismisses the
    // dialog.
    private var levelChangeListener : ((String) -> Unit)? = null

    override fun getLayoutId() = R.layout.home_book_dialog_level

    override fun initViews() {
        dialog?.window?.setDimAmount(0.1f)
        // Missing arguments fall back to level "0", zero offsets and an empty list, which adds no
        // rows and animates only the base height.
        val level = arguments?.getString("level") ?: "0"
        val t = arguments?.getInt("t") ?: 0
        val r = arguments?.getInt("r") ?: 0
        val arrays = arguments?.getStringArray("a") ?: arrayOf<String>()
        val content = homeBookDialogContent
        val lp = content.layoutParams as ConstraintLayout.LayoutParams
        // The end margin is the screen width minus r: with a 1200 px wide screen and r = 1000 it
        // is 200 px.
        lp.setMargins(0, t, resources.displayMetrics.widthPixels - r,0)
        content.layoutParams = lp
        val tv = homeBookDialogLevel
        tv.text = "Level ${level}"
        val childH = context?.dimenInt(R.dimen.pt_64) ?: 0
        val startPadding = context?.dimenInt(R.dimen.pt_20) ?: 0
        val drawableSize = context?.dimenInt(R.dimen.pt_22) ?: 0
        val textSize = context?.dimen(R.dimen.pt_24) ?: 0f
        val endPadding = context?.dimenInt(R.dimen.pt_14) ?: 0
        val turquoise = Color.parseColor("#28BEAA")
        val bitfilm = Color.parseColor("#666666")
        // Rows are added in array order, and the current level is matched by string equality, so
        // at most identical strings are marked.
        arrays.forEachIndexed { index, item ->
            val view = TextView(content.context)
            view.gravity = Gravity.CENTER_VERTICAL
            view.text = "Level ${item}"
            view.setPadding(startPadding,0,endPadding,0)
            view.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            if (level == item){
                view.setTextColor(turquoise)
                val d = view.resources.getDrawable(R.drawable.home_book_level_checked)
                d.setBounds(0,0,drawableSize,drawableSize)
                view.setCompoundDrawables(null,null,d,null)
            }else{
                view.setTextColor(bitfilm)
            }
            // The size is treated as raw pixels, so the resolved dimension is applied as it is,
            // without scaling it again.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize)
            // The click handler reads the level back from this tag, so the tag must stay the item
            // string.
            view.tag = item
            view.setOnClickListener {
                levelChangeListener?.invoke(it.tag as String)
                dismissAllowingStateLoss()
            }
            // Each row matches the parent's width and is exactly childH tall, which the height
            // animation below relies on.
            content.addView(view,LinearLayout.LayoutParams(-1, childH))
        }
        val startH = context?.dimenInt(R.dimen.pt_63) ?: 0
        // The open height is the base height plus one row height per level, for example 63 + 64 ×
        // 3 = 255 px.
        val endH = startH + childH*arrays.size
        val animate = ValueAnimator.ofInt(startH,endH)
        animate.addUpdateListener {
            try {
                val clp = homeBookDialogContent.layoutParams
                clp.height = it.animatedValue as Int
                homeBookDialogContent.layoutParams = clp
                // The rotation scales with the current height and reaches -180° at endH. It starts
                // at startH / endH × 180, so with 63 and 255 the arrow begins near -44.5°.
                val rotation = (it.animatedValue as Int).toFloat() / endH * 180
                homeBookDialogArrow.rotation = -rotation
            } catch (e: Throwable) {
            }
        }
        animate.duration = 200
        animate.start()
        homeBookDialogLevel.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    fun setLevelChangeListener(levelChange: (String) -> Unit) : HomeBookLevelDialog{
        this.levelChangeListener = levelChange
        return this
    }

    override fun releaseViews() {

    }

    override fun isDialogCancelable(): Boolean = true

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
