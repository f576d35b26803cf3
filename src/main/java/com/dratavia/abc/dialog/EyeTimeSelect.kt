/*
 * Lets the user pick a value from AppSettings.eyeTimeLabels. It stores the chosen index in
 * AppSettings.eyeTime and reports the matching label to a callback set beforehand through
 * setTimeSelectedListener. On phones the panel slides in from the bottom and slides out before the
 * dialog is dismissed; on pads it opens and closes without animation.
 */
package com.dratavia.abc.dialog

import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.extensions.finishListener
import com.dratavia.abc.view.pickerme.PickerView

class EyeTimeSelect : BaseDialogFragment<Any>() {
    private var timeSelectedCallback: ((String) -> Unit)? = null

    /**
     * This covariant override keeps chained setup calls typed as EyeTimeSelect.
     */
    override fun setNotFloat(): EyeTimeSelect {
        return super.setNotFloat() as EyeTimeSelect
    }

    override fun getLayoutId(): Int = R.layout.dialog_select_eye_time

    fun setTimeSelectedListener(timeSelected: (String) -> Unit): EyeTimeSelect {
        timeSelectedCallback = timeSelected
        return this
    }

    override fun releaseResources() {

    }

    override fun setupViews() = requireView().run {
        // The picker opens on the saved index, so it shows the last confirmed choice.
        findViewById<PickerView>(R.id.eye_time_picker).setItems(AppSettings.eyeTimeLabels, AppSettings.eyeTime)
        findViewById<TextView>(R.id.eye_time_cancle).setOnClickListener {
            dismissWithAnimation()
        }
        if (!AppSession.isPad()) {
            val animation = AnimationUtils.loadAnimation(this@EyeTimeSelect.context, R.anim.slide_bottom_in_self)
            animation.duration = 200L
            findViewById<ConstraintLayout>(R.id.eye_time_root).startAnimation(animation)
        }
        findViewById<TextView>(R.id.eye_time_confirm).setOnClickListener {
            // The index is saved before the callback runs, so the label passed on is read from the
            // index just stored.
            AppSettings.eyeTime = findViewById<PickerView>(R.id.eye_time_picker).getCurrentItem()
            timeSelectedCallback?.invoke(AppSettings.eyeTimeLabels[AppSettings.eyeTime])
            dismissWithAnimation()
        }
        Unit
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun dismissWithAnimation() {
        if (!AppSession.isPad()) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_out_self)
            animation.duration = 200L
            // fillAfter keeps the panel at its slid-out position until the finish listener
            // dismisses the dialog, so it does not jump back into view.
            animation.fillAfter = true
            animation.finishListener {
                dismissAllowingStateLoss()
            }
            requireView().findViewById<ConstraintLayout>(R.id.eye_time_root).startAnimation(animation)
        } else {
            dismissAllowingStateLoss()
        }
    }
}
