/*
 * Shows an image loaded from the file path in the "picUrl" argument and sizes its view to the
 * bitmap's aspect ratio. It also stores the current time in preferences under the "key" argument.
 * Tapping the close button or the image closes it, and so does the fragment pausing.
 */
package com.dratavia.module.basic.dialog

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.R
import kotlinx.android.synthetic.main.basic_dialog3_image.*

class WelcomeDialogV3 : BaseDialog<Unit>() {

    private var player: MediaPlayer? = null

    override fun getLayoutId(): Int
        = R.layout.basic_dialog3_image

    override fun initViews() {

        dialog3ImageClose.setOnClickListener {
            dismissAllowingStateLoss()
        }

        dialog3ImageBac.setOnClickListener {
            dismissAllowingStateLoss()
        }

        arguments?.getString("picUrl")?.let {
            BitmapFactory.decodeFile(it)?.apply {
                val view = dialog3ImageBac
                val params = view.layoutParams as ConstraintLayout.LayoutParams
                // A 1080x1920 bitmap gives the ratio "1080:1920"; a file that fails to decode
                // leaves the view unchanged.
                params.dimensionRatio = "$width:$height"
                view.layoutParams = params
                dialog3ImageBac.setImageBitmap(this@apply)
            }
        }
        arguments?.getString("key")?.let {
            PreferenceHelper.putLong(it, System.currentTimeMillis())
        }
    }

    override fun releaseViews() {
        player?.release()
    }

    override fun onPause() {
        super.onPause()
        dismissAllowingStateLoss()
    }

}
