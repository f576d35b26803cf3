/*
 * Screen that lets the user retry when the network is down. Tapping retry hides the content group,
 * shows a spinner, and checks the server on an IO thread after a two-second delay. If the server
 * answers, the screen returns RESULT_OK to its caller and closes. If not, the group and the
 * spinner are put back so the user can try again. The subscription is added to disposables, and
 * ErrorIgnorer drops any errors.
 */
package com.dratavia.abc.nhome

import android.app.Activity
import android.view.View
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_net_retry.*
import java.util.concurrent.TimeUnit

class NetRetryActivity : BaseActivity<PlaybackCallback>() {

    override fun getLayoutId() = R.layout.activity_net_retry

    override fun createPresenter(): PlaybackCallback? {
        return null
    }

    override fun initViews() {
        net_retry_back.setOnClickListener { finish() }
        net_retry_btn.setOnClickListener {
            // The spinner's visibility works as the busy flag, so taps while a check is running do
            // nothing.
            if (this.spinKitView.visibility == View.INVISIBLE) {
                this.group2?.let { it.gone() }
                this.spinKitView.visible()
                Observable.fromCallable(ConnectivityChecker)
                    .delay(2, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            this.group2?.let { group -> group.visible() }
                            // Setting it to invisible rather than gone lets the next tap pass the
                            // check above.
                            this.spinKitView.invisible()
                        }
                    }, ErrorIgnorer)
                    .addTo(disposables)
            }
        }
    }

    override fun loadData() {

    }
}
