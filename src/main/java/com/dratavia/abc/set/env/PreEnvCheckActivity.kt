/*
 * Intro screen shown before the environment check. Its start button opens EnvCheckActivity from
 * inside the checkAllPermission block and then finishes this screen. Its back icon only finishes
 * the screen. EmptyPresenter supplies no-op playback callbacks.
 */
package com.dratavia.abc.set.env

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.module.basic.extension.checkAllPermission

class PreEnvCheckActivity : BaseActivity<PreEnvCheckActivity.EmptyPresenter>() {

    override fun loadData() {
    }

    override fun initViews() {
        // The safe call means a layout without check_start leaves the screen without a start
        // action rather than failing.
        findViewById<Button>(R.id.check_start)?.setOnClickListener {
            // The next screen is started only from inside this block. finish() removes this
            // screen, so pressing back from the check does not return here.
            checkAllPermission {
                startActivity(Intent(this@PreEnvCheckActivity, EnvCheckActivity::class.java))
                finish()
            }
        }
        // This lookup has no safe call, so the layout must contain a back view.
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
    }

    override fun createPresenter(): EmptyPresenter? = EmptyPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_env_check)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * All three PlaybackCallback methods are empty; this class only fills the presenter slot.
     */
    class EmptyPresenter : PlaybackCallback {
        override fun onComplete() {
        }

        override fun onStart() {
        }

        override fun onStop() {
        }
    }

}
