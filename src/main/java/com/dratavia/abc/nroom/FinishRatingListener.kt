/*
 * Whenever a rating change finds the finish-course text field gone, it shows the field and enables
 * the confirm view. The fragment must still have its view, because each lookup uses view!!.
 */
package com.dratavia.abc.nroom

import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dratavia.core.R
import com.dratavia.abc.extensions.isGone
import com.dratavia.abc.extensions.visible

// region finish room
internal class FinishRatingListener(private val fragment: DialogFragment) : RatingBar.OnRatingBarChangeListener {
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        val editText = fragment.view!!.findViewById<EditText>(R.id.finish_course_edit)
        if (editText.isGone()) {
            fragment.view!!.findViewById<EditText>(R.id.finish_course_edit).visible()
            fragment.view!!.findViewById<TextView>(R.id.finish_course_confirm).isEnabled = true
        }
    }
}
// endregion
