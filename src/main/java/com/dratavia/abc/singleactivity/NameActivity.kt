/*
 * Lets the user pick an English name for a boy or girl, or type one, and returns it to the caller.
 * Name lists come from AppSettings.api and are cached in kidName, so switching the gender radio
 * reuses them instead of reloading. The list uses sticky headers, and name_bar gets this activity
 * as its callback, so choosing an index scrolls the list. Tapping a name plays its audio and
 * slides up a panel, whose confirm button sends back the name and gender.
 */
package com.dratavia.abc.singleactivity

import android.app.Activity
import android.content.Intent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding2.widget.textChanges
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.KidName
import com.dratavia.abc.bean.Names
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.closeInputBoard
import com.dratavia.abc.extensions.isGone
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.checkResult
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.extensions.subscribe
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_name.*
import java.util.concurrent.TimeUnit

/**
 * Implementing (Int) -> Unit lets displayNames pass the activity to name_bar as its position
 * callback.
 */
class NameActivity : BaseActivity<PlaybackCallback>(), (Int) -> Unit {

    /**
     * Null until the first successful load; the radio listener falls back to loadKidNames while it
     * is null.
     */
    private var kidName: KidName? = null

    override fun invoke(position: Int) {
        scrollToPosition(position)
    }

    /**
     * Puts the chosen row at the very top with zero offset, and expands the app bar only when
     * jumping to the first position.
     */
    fun scrollToPosition(position: Int) {
        name_rv.let { recyclerView ->
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        }
        appbar.setExpanded(position == 0, true)
    }

    override fun loadData() {
        // Loads boy names when the extra is missing.
        loadKidNames(intent.getBooleanExtra("isBoy", true))
    }

    /**
     * The error callback and onOtherCode are empty, so a failed request leaves the list unchanged.
     */
    private fun loadKidNames(isBoy: Boolean) {
        AppSettings.api.getKidNames()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this, disposables, { kidNameBean ->
                    checkResult(kidNameBean.code, null, "获取失败，请重试", {
                        kidName = kidNameBean
                        (name_rv.adapter as NameAdapter).setData(if (isBoy) kidNameBean.boy?.apply {
                            displayNames(this)
                        } else kidNameBean.girl?.apply {
                            displayNames(this)
                        }, name_rv.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration)
                    }, onOtherCode = {})
                }, {})
    }

    /**
     * Collects the names in list order, so a bar index lines up with the position passed back to
     * invoke.
     */
    private fun displayNames(list: List<Names>?) {
        list?.let {
            val data = arrayListOf<String>()
            for (v in it) {
                data.add(v.name)
            }
            name_bar.setData(data, this@NameActivity)
        }
    }

    override fun createPresenter(): PlaybackCallback? = null

    override fun getStatusBarStyle(): Int {
        return 1
    }

    override fun initViews() {
        if (intent.getBooleanExtra("isBoy", true)) {
            name_rg.check(R.id.name_boy_rb)
        } else {
            name_rg.check(R.id.name_girl_rb)
        }
        name_rv.layoutManager = LinearLayoutManager(this)
        // The callback gets the name and an isEnd flag: true hides the voice panel, false plays
        // the name and shows the panel.
        val adapter = NameAdapter { name, isEnd ->
            name_voice.text = name
            if (isEnd) {
                // Only animates out a panel that is showing, so repeated end events do nothing.
                if (!name_voice_rl.isGone()) {
                    AnimationUtils.loadAnimation(this, R.anim.push_from_top).apply {
                        duration = 500
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                name_voice_rl.gone()
                            }

                            override fun onAnimationStart(animation: Animation?) {
                                // Bottom padding is cleared as the panel starts leaving so the
                                // list can use that space again.
                                name_rv.setPadding(0, 0, 0, 0)
                            }
                        })
                        name_voice_rl.startAnimation(this)
                    }
                }
            } else {
                playAudio(name)
                if (name_voice_rl.isGone()) {
                    AnimationUtils.loadAnimation(this, R.anim.push_from_bottom).apply {
                        duration = 500
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                // Bottom padding equal to the panel height, set once it is in
                                // place, keeps the last rows from sitting under it.
                                name_rv.setPadding(0, 0, 0, name_voice_rl.height)
                            }

                            override fun onAnimationStart(animation: Animation?) {
                                name_voice_rl.visible()
                            }
                        })
                        name_voice_rl.startAnimation(this)
                    }
                }
            }
        }

        // Replays whatever name the panel currently shows.
        name_voice.setOnClickListener {
            playAudio((it as TextView).text.toString())
        }

        name_rv.adapter = adapter
        // This is the only decoration added, which is why other code fetches it with
        // getItemDecorationAt(0).
        name_rv.addItemDecoration(StickyRecyclerHeadersDecoration(adapter))

        // Uses the cached list for the chosen gender when present; with no cache yet, it requests
        // the lists again.
        name_rg.setOnCheckedChangeListener { radioGroup, id ->
            if (id == R.id.name_girl_rb) {
                kidName?.apply {
                    girl?.let {
                        (name_rv.adapter as NameAdapter).setData(it, name_rv.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration)
                    }
                    displayNames(girl)
                } ?: loadKidNames(false)
            } else {
                kidName?.apply {
                    boy?.let {
                        (name_rv.adapter as NameAdapter).setData(it, name_rv.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration)
                    }
                    displayNames(boy)
                } ?: loadKidNames(true)
            }
        }

        name_back.setOnClickListener {
            finish()
        }

        // 姓名校验
        name_et.textChanges()
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .map { it.isEmpty() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isEmpty ->
                    name_et_confirm.isEnabled = !isEmpty
                }.addTo(disposables)

        // Returns the name shown in the panel, with isBoy taken from the radio that is checked
        // now, not the launch extra.
        name_voice_confirm.setOnClickListener {
            val data = Intent()
            data.putExtra("name", name_voice.text.toString())
            data.putExtra("isBoy", name_rg.checkedRadioButtonId == R.id.name_boy_rb)
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        name_et_confirm.setOnClickListener {
            if (name_et.text.toString().isEmpty()) {
                (this@NameActivity).toast("姓名不能为空")
                return@setOnClickListener
            }
            // The whole text must be ASCII letters in either case: "Amy" passes, while "Amy Lee"
            // fails on the space.
            if (!Regex("[a-z]+", RegexOption.IGNORE_CASE).matches(name_et.text.toString())) {
                (this@NameActivity).toast("请填写您的英文名")
            } else {
                val data = Intent()
                data.putExtra("name", name_et.text.toString())
                data.putExtra("isBoy", name_rg.checkedRadioButtonId == R.id.name_boy_rb)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    private fun playAudio(name: String) {
        // The file name is the response's audioPrefix followed by the lowercased name, so "Amy"
        // becomes the prefix plus "amy.mp3".
        AudioPlayer2.getInstance().playWithCache("${kidName?.audioPrefix}${name.toLowerCase()}.mp3", false, null)
    }

    override fun finish() {
        super.finish()
        // Hides the soft keyboard on every exit path, since each confirm and back action goes
        // through finish.
        closeInputBoard()
    }

}
