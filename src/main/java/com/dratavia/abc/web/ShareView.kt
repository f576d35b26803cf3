/*
 * Share panel that inflates R.layout.share into itself and removes itself when closed. Closing
 * slides the inner panel out while the backdrop's alpha fades from 1 to 0. The view is detached
 * from its parent only once that fade completes, so it stays in the hierarchy for the whole
 * animation.
 */
package com.dratavia.abc.web

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.R
import com.dratavia.abc.extensions.alphaAnim

class ShareView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.share, this, true)
        findViewById<ImageView>(R.id.share_close).setOnClickListener {
            hideShareView()
        }
    }

    fun hideShareView() {
        val constraintLayout = findViewById<ConstraintLayout>(R.id.view)
        constraintLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_bottom_out))
        val viewBackground = findViewById<View>(R.id.share_v_bac)
        // Casts parent to ViewGroup, which throws if the view was never attached.
        viewBackground.alphaAnim(1f, 0f, 300) {
            (parent as ViewGroup).removeView(this@ShareView)
        }
    }
}
