/*
 * Shows the levels in a LevelViewPager and returns the chosen one to the caller. initView
 * subscribes to the view model's level data before calling loadLevel. When data is posted, it
 * fills the two description texts, installs a KetLevelAdapter and scrolls to the level marked as
 * selected. Choosing a page either shows a toast with that level's msg and stays, or finishes with
 * RESULT_OK carrying the level and its title. Each page shows the pad or the phone image depending
 * on the device, plus a mark on the level flagged as selected.
 */
package com.dratavia.module.home.special

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.statusView
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.VISIBLE_OR_NOT
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.KetLevelInfo
import com.dratavia.module.home.lesson.view.LevelViewPager

class KetLevelActivity : BaseActivity<BaseViewModel>() {
    /**
     * initView casts viewModel to KetLevelViewModel, so this must return that type.
     * ViewModelProvider keeps the same instance across configuration changes.
     */
    override fun createViewModel(): BaseViewModel {
        return obtainViewModel()
    }

    override fun initView() {
        this.statusView(findViewById<View>(R.id.homeKetLevelStatusView))
        (viewModel as KetLevelViewModel).levelLiveData.observe(this, Observer { value ->
            findViewById<TextView>(R.id.homeKetLevelDes1).text = value.desc1
            findViewById<TextView>(R.id.homeKetLevelDes2).text = value.desc2
            findViewById<LevelViewPager>(R.id.homeKetLevelLVP).setAdapter(KetLevelAdapter(value.levelInfos))
            val selectedLevel = value.selectedLevel
            // indexOfFirst gives -1 when no level equals selectedLevel, and that value goes to
            // scrollToPage as is.
            val selectPosition = value.levelInfos.indexOfFirst { it.level == selectedLevel }

            // onPageSelected decides the result. A non-null msg on the chosen level only shows a
            // toast. Otherwise the level and title go back in the result Intent and the activity
            // closes.
            findViewById<LevelViewPager>(R.id.homeKetLevelLVP).scrollToPage(selectPosition, object : LevelViewPager.OnLevelPageChangeCallback {
                override fun onPageSelected(position: Int) {
                    val msg = value.levelInfos[position].levelInfo.msg
                    if (msg != null) {
                        toast(msg = msg)
                        return
                    }
                    // Callers read the result under the extra keys "level" and "title".
                    setResult(Activity.RESULT_OK, Intent().putExtra("level", value.levelInfos[position].level).putExtra("title", value.levelInfos[position].levelInfo.title))
                    finish()
                }

                override fun onPageScrolled(position: Int, positionOffset: Float) {
                }

            })
        })
        // Back closes without setResult, so the caller gets the default cancelled result.
        findViewById<ImageView>(R.id.homeKetLevelBack).setOnClickListener {
            finish()
        }
        (viewModel as KetLevelViewModel).loadLevel(window.decorView.rootView)
    }

    override fun getLayoutId(): Int {
        return R.layout.home_activity_ketlevel
    }

    override fun isImmersive(): Boolean {
        return true
    }

    override fun isFullscreen(): Boolean {
        return true
    }

    class KetLevelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val levelImage: ImageView = view.findViewById(R.id.homeKetLevelItemIv)
        val selectImage: ImageView = view.findViewById(R.id.homeKetLevelItemSelect)
    }

    class KetLevelAdapter(private val levels: List<KetLevelInfo>) : RecyclerView.Adapter<KetLevelViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KetLevelViewHolder {
            return KetLevelViewHolder(parent.inflateView(R.layout.home_ket_level_item))
        }

        override fun getItemCount(): Int {
            return levels.size
        }

        override fun onBindViewHolder(holder: KetLevelViewHolder, position: Int) {
            val ketLevelInfo = levels[position]
            // AppSession.isPad() decides which of the two image URLs each page loads.
            holder.levelImage.loadNormal(if (AppSession.isPad()) ketLevelInfo.levelInfo.padImageUrl else ketLevelInfo.levelInfo.phoneImageUrl)
            // Only selected == 1 shows the selection mark. Any other value hides it.
            holder.selectImage.VISIBLE_OR_NOT(ketLevelInfo.selected == 1)
        }
    }

    /**
     * Scoped to this activity, so repeated calls return the same view model.
     */
    fun obtainViewModel() = ViewModelProvider(this).get(KetLevelViewModel::class.java)

}
