/*
 * Shows a full-screen pager of level cards over a cross-fading background and returns the chosen
 * level. onCreate seeds the background from the shared major resources, using colours on a pad and
 * images otherwise. initView wires the back button and waits for the view model's levels. It then
 * installs the adapter, scrolls to the starting level and forwards scroll progress to the
 * background. A selected page finishes the activity with RESULT_OK and the position in the "level"
 * extra.
 */
package com.dratavia.module.home.lesson.level

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.statusView
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BasicState
import com.dratavia.module.home.R
import com.dratavia.module.home.lesson.view.LevelViewPager

class PathLevelSelectActivity : BaseActivity<PathLevelSelectViewModel>() {

  /**
   * Falls back to 0 when there is no user or course position. It is both the starting page and the
   * marked current level.
   */
  private var initialLevel = AppSession.getUser()?.course_position?.level ?: 0

  override fun createViewModel(): PathLevelSelectViewModel {
    return ViewModelProvider(this).get(PathLevelSelectViewModel::class.java)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // If the major resources are still null, no backgrounds are set and the background view draws
    // nothing.
    val majorResources = BasicState.majorResources.value
    if (majorResources != null) {
      findViewById<LevelBackgroundView>(R.id.homeLevelBackground).setBackgrounds(majorResources.courseLevelSelectPage.levelConfigs.map { if (AppSession.isPad()) it.backgroundColor else it.backgroundImage }, initialLevel)
    }
  }

  override fun getLayoutId(): Int {
    return R.layout.home_activity_level
  }

  override fun isImmersive(): Boolean {
    return true
  }

  override fun isFullscreen(): Boolean {
    return true
  }

  override fun initView() {
    findViewById<View>(R.id.homeLevelStatusView)?.let { statusView(it) }
    findViewById<ImageView>(R.id.homeLevelBack).setOnClickListener {
      finish()
    }
    viewModel.levels.observe(this, Observer {
      findViewById<LevelViewPager>(R.id.homeLevelLVP).setAdapter(PathLevelAdapter(it, initialLevel))
      findViewById<LevelViewPager>(R.id.homeLevelLVP).scrollToPage(initialLevel, object : LevelViewPager.OnLevelPageChangeCallback {
        override fun onPageScrolled(position: Int, positionOffset: Float) {
          findViewById<LevelBackgroundView>(R.id.homeLevelBackground).onPageScrolled(position, positionOffset)
        }

        override fun onPageSelected(position: Int) {
          // Every selection reported here ends the screen at once, returning the position as the
          // level.
          setResult(Activity.RESULT_OK, Intent().putExtra("level", position))
          finish()
        }
      })
    })
    // The levels are requested only after the observer is registered, and the root view is passed
    // along to loadLevels.
    viewModel.loadLevels(window.decorView.rootView)
  }
}
