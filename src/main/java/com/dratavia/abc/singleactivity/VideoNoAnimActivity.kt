/*
 * Same player screen as its parent, with activity_simple_video as its layout.
 */
package com.dratavia.abc.singleactivity

import com.dratavia.core.R

class VideoNoAnimActivity : SimpleVideoActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_simple_video
    }
}
