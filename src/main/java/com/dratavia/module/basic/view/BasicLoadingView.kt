/*
 * Shows a loading animation while the suspend `net` block runs, removes itself from its parent
 * when the block succeeds, and shows an error group with a retry button when it fails. Attaching
 * to a window starts the first attempt and wires the retry button to start another. Detaching
 * stops the animation and cancels the current job. The view stays transparent for its first 300
 * ms.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.dratavia.module.basic.R
import com.dratavia.module.basic.extension.removeFromParent
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * `net` runs again on every attempt; `errorCallback` receives each failure except cancellation.
 */
class BasicLoadingView @JvmOverloads constructor(
    context: Context,
    val net: suspend () -> Unit,
    val errorCallback: ((Throwable) -> Unit)? = null,
    isDarkTheme: Boolean,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Job of the most recent attempt, cancelled in onDetachedFromWindow.
     */
    private var loadJob: Job? = null

    /** Image of the loading animation; 0 keeps the layout's, -1 shows none while loading. */
    var loadingRes = 0

    companion object {
        /**
         * Set as the view's tag, so the view can be found with findViewWithTag(getLogTag()).
         */
        private val tag = "basic_loading_view"

        fun getLogTag() = tag
    }

    init {
        setTag(Companion.tag)
        LayoutInflater.from(context).inflate(R.layout.basic_view_net_error, this)
        // When isDarkTheme is false, the retry title text is forced to white.
        if (!isDarkTheme) {
            findViewById<TextView>(R.id.basicViewErrorRetryTitle).setTextColor(Color.WHITE)
        }
        // Stay invisible for a short moment so quick loads don't flash the view
        alpha = 0f
        MainScope().launch {
            delay(300)
            this@BasicLoadingView.alpha = 1f
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadNet()
        findViewById<RoundTextView>(R.id.basicViewErrorRetryBtn).setOnClickListener { loadNet() }
    }

    /**
     * Each call launches a coroutine on the main dispatcher. It shows the animation and hides the
     * error group, then runs `net`. Success removes the view. A cancellation only logs and leaves
     * the views as they are. Any other error swaps the animation for the error group.
     */
    private fun loadNet() {
        loadJob = MainScope().launch {
            val animView = findViewById<ImageView>(R.id.basicViewErrorLoading)
            // A positive loadingRes replaces the image. With 0, the layout's drawable stays, and
            // it must be an AnimationDrawable for the cast below.
            if (loadingRes > 0) animView.setImageResource(loadingRes)
            if (loadingRes != -1) {
                val animDrawable = animView.drawable as AnimationDrawable
                animDrawable.start()
                animView.VISIBLE()
            } else animView.GONE()
            val errorGroup = findViewById<Group>(R.id.basicViewErrorGroup)
            errorGroup.GONE()
            try {
                net.invoke()
                // Removing the view detaches it, which runs onDetachedFromWindow.
                this@BasicLoadingView.removeFromParent()
            } catch (e: CancellationException) {
                e.printStackTrace()
            } catch (e: Throwable) {
                e.printStackTrace()
                animView.GONE()
                errorGroup.VISIBLE()
                errorCallback?.invoke(e)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val animView = findViewById<ImageView>(R.id.basicViewErrorLoading)
        // Assumes the image is still an AnimationDrawable.
        val animDrawable = animView.drawable as AnimationDrawable
        animDrawable.stop()
        loadJob?.cancel()
    }
}
