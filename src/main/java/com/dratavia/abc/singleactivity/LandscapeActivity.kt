/*
 * A fragment-based activity that finishes right after creation, so launching it shows no screen.
 */
package com.dratavia.abc.singleactivity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

//直接关闭
class LandscapeActivity : FragmentActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

}
