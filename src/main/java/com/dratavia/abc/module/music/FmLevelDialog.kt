/*
 * Shows a popup list of levels and lets the user pick one. Rows run from index 0 to count-1, where
 * 0 is labelled "K". The current level is shown in green with a check icon. Tapping a row passes
 * its index to the callback from setLevelChangeListener and closes the dialog. Arguments "t" and
 * "r" place the list, and on open an animator grows the list from one row tall while it turns the
 * arrow.
 */
package com.dratavia.abc.module.music

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.dialog.BaseDialog

class FmLevelDialog : BaseDialog<Int>() {
    override fun getLayoutId() = R.layout.fm_dialog_level

    override fun initViews() {
        dialog?.window?.setDimAmount(0.1F)
        // The fallbacks only apply when arguments is null. A bundle that lacks a key gives 0 from
        // getInt, so a missing "count" would produce no rows.
        val count = arguments?.getInt("count") ?: 5
        val level = arguments?.getInt("level") ?: 0
        val top = arguments?.getInt("t") ?: 0
        val right = arguments?.getInt("r") ?: 0

        requireView().findViewById<LinearLayout>(R.id.fmDialogContent).run {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            // The list keeps its other margins at 0, so only the top and right offsets from the
            // caller place it.
            layoutParams.setMargins(0, top, right, 0)
            this.layoutParams = layoutParams
        }

        requireView().findViewById<TextView>(R.id.fmDialogLevel).run {
            // A level of 0 shows as "Level K", and any other value as its number, such as "Level
            // 3".
            text = "Level ${if (level == 0) "K" else level}"
        }

        // If the context is gone, every size falls back to 0.
        val itemHeightPad = context?.dimenInt(R.dimen.pt_64) ?: 0
        val itemMarginPad = context?.dimenInt(R.dimen.pt_20) ?: 0
        val iconSizePad = context?.dimenInt(R.dimen.pt_22) ?: 0
        val itemHeight = context?.dimenInt(R.dimen.pt_34) ?: 0
        val textSize = context?.dimen(R.dimen.pt_24) ?: 0F

        val itemMarginPxS = context?.dimen(R.dimen.pt_16) ?: 0F
        val itemMarginPxR = context?.dimenInt(R.dimen.pt_14) ?: 0
        val itemMarginPhone = context?.dimenInt(R.dimen.pt_12) ?: 0

        val black = Color.parseColor("#666666")
        val green = Color.parseColor("#28BEAA")

        // One row is added per index. For example, a count of 5 gives the rows K, 1, 2, 3 and 4.
        for (i in 0 until count) {
            requireView().findViewById<LinearLayout>(R.id.fmDialogContent).addView(
                requireView().findViewById<LinearLayout>(R.id.fmDialogContent).run {
                    TextView(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        text = "Level ${if (i == 0) "K" else i}"
                        setPadding(if (AppSession.isPad()) itemMarginPad else itemMarginPhone, 0, if (AppSession.isPad()) itemMarginPxR else itemMarginPhone, 0)
                        typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        setTextColor(if (level == i) green else black)
                        if (level == i) {
                            resources.getDrawable(R.drawable.fm_level_checked).apply {
                                // On phones the icon is sized with the same pt_12 value used for
                                // the phone padding.
                                setBounds(0, 0, if (AppSession.isPad()) iconSizePad else itemMarginPhone, if (AppSession.isPad()) iconSizePad else itemMarginPhone)
                                setCompoundDrawables(null, null, this, null)
                            }
                        }
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, if (AppSession.isPad()) textSize else itemMarginPxS)
                        // The tag stores the row index, which the click listener reads back.
                        tag = i

                        setOnClickListener {
                            // If no listener was set, the tap only dismisses the dialog.
                            levelChangeListener?.invoke(it.tag as Int)
                            dismissAllowingStateLoss()
                        }
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (AppSession.isPad()) itemHeightPad else itemHeight)
            )
        }

        // Expand the list from one row to its full height while rotating the arrow
        val frow = (if (AppSession.isPad()) itemHeightPad else itemHeight) * (count + if (AppSession.isPad()) 1F else 1.2F)
        // The animation starts at one row height and ends at frow. For example, a phone row of 100
        // px with a count of 5 gives 100 × 6.2 = 620.
        levelAnimator = ValueAnimator.ofInt(if (AppSession.isPad()) itemHeightPad else itemHeight, frow.toInt())
            .apply {
                addUpdateListener {
                    requireView().findViewById<LinearLayout>(R.id.fmDialogContent).run {
                        // Assigning the layout params again makes the list relayout at the new
                        // height on each frame.
                        layoutParams = layoutParams?.apply {
                            height = it.animatedValue as Int
                        }
                    }
                    // The Int is divided by the Float frow, so the result is a fraction. With 620
                    // as the end value, the arrow starts near -29° (100/620 × 180) and finishes at
                    // -180°.
                    val degree = it.animatedValue as Int / frow * 180
                    view?.findViewById<ImageView>(R.id.fmDialogArrow)?.rotation = -degree
                }
                duration = 200L
                start()
            }

        // Tapping the header closes the dialog without reporting a level.
        requireView().findViewById<TextView>(R.id.fmDialogLevel).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    override fun isImmersive(): Boolean {
        return true
    }

    override fun isOutsideCancelable(): Boolean {
        return true
    }

    /**
     * The animator is kept so releaseViews can cancel it if the dialog is torn down mid-animation.
     */
    private var levelAnimator: ValueAnimator? = null

    override fun releaseViews() {
        levelAnimator?.cancel()
    }

    private var levelChangeListener: ((Int) -> Unit)? = null

    /**
     * It returns the dialog so the call can be chained before showing it.
     */
    fun setLevelChangeListener(levelChange: (Int) -> Unit): FmLevelDialog {
        levelChangeListener = levelChange
        return this
    }
}
