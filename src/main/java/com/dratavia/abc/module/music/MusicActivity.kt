/*
 * Screen bound to the route "music/music" that inflates fm_activity_music. It uses a plain
 * BaseViewModel, and its callback hooks for loading and the current URL do nothing. It reports
 * itself as landscape, not visible, online and with a light status bar.
 */
package com.dratavia.abc.module.music

import androidx.lifecycle.ViewModelProvider
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicViewCallback

@BindPath(name = "music/music")
class MusicActivity : BaseActivity<BaseViewModel>(), BasicViewCallback {
    override fun getLayoutId() = R.layout.fm_activity_music

    override fun initView() {
    }

    override fun onCurrentUrl(tabImage: String) {

    }

    /**
     * The ViewModel comes from ViewModelProvider, so it is shared across configuration changes of
     * this activity.
     */
    override fun createViewModel() = ViewModelProvider(this).get(BaseViewModel::class.java)

    override fun setLoading(show: Boolean) {

    }

    override fun isPageVisible() = false

    override fun isPortrait() = false

    override fun isNetworkAvailable() = true

    override fun isLightStatusBar() = true
}
