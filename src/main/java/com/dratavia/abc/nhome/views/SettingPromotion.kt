/*
 * A ConstraintLayout subclass that has only constructors and adds no behaviour to its parent.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 设置页的推广
 */
class SettingPromotion : ConstraintLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleInt: Int = 0) : super(context, attrs)

}
