/*
 * Shows a dialog that lets the user pick a course level from the advice entries in the attached
 * UserLevel, then asks the server to open that course. setupViews chooses a default entry, builds
 * the styled prompt text and fills a collapsible list with one row per entry. Choosing a row
 * stores its key and value as tags on the confirm button, and the confirm click reads those tags
 * to send the request. showInManager stores the finish and dismiss callbacks, and releaseResources
 * disposes the pending request.
 */
package com.dratavia.abc.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.orhanobut.logger.Logger
import com.dratavia.core.R
import com.dratavia.abc.bean.UserLevel
import com.dratavia.core.AppSettings
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.startWeb
import com.dratavia.abc.extensions.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.dialog_select_item.view.*
import kotlinx.android.synthetic.main.dialog_select_level.*

class SelectLevelDialog2 : BaseDialogFragment<UserLevel>() {

    // Receives the level number parsed from the chosen key, and only after a successful
    // open-course response.
    private var finishCallback: ((Int) -> Unit)? = null
    // Each confirm click overwrites this with its new subscription, so only the latest request is
    // disposed on release.
    private var disposable: Disposable? = null
    // Only the close button invokes this; the other dismiss paths do not.
    private var dismissCallback: (() -> Unit)? = null

    fun showInManager(manager: FragmentManager?, dismissCallback: (() -> Unit)? = null, finish: (Int) -> Unit) {
        this.finishCallback = finish
        this.dismissCallback = dismissCallback
        super.showInManager(manager)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_select_level
    }

    override fun setupViews() {
        // Without attached data there is nothing to show, so the dialog closes at once.
        val data = getData()
        if (data == null) {
            dismiss()
            return
        }

        var content: String? = null
        // For level -1 the default is the first key of the first advice map; otherwise it is the
        // key of the first map whose values contain the level, e.g. level 3 with {"Level 3,Unit
        // 1"=3} gives "Level 3,Unit 1".
        content =
                if (data.level == -1) {
                    data.levelAdvice.first().keys.first()
                } else {
                    data.levelAdvice.firstOrNull { it.values.contains(data.level) }?.keys?.first()
                }
        // Used when no advice map holds the current level.
        if (content == null) {
            content = "Level 1,Unit 1"
        }
        select_level_open.setTag(R.id.tag_key, content)
        // The value tag is the first value of the map holding the chosen key, or 1 when no map
        // holds it, as with the fallback text.
        select_level_open.setTag(R.id.tag_value, data.levelAdvice.firstOrNull { it.containsKey(content) }?.values?.first() ?: 1)

        select_level_content.text = if (data.level == -1) {
            //Level   无数据
            select_level_open.text = "确认开通"
            // The remaining lesson count, e.g. 5 gives "5节数"; only its first occurrence in the
            // text is coloured.
            val key = "${data.residueCourseNum}节数"
            SpannableString(String.format(resources.getString(R.string.dialog_sl_no), key)).apply {
                setSpan(ForegroundColorSpan(Color.parseColor("#EC9D64")), indexOf(key), indexOf(key) + key.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } else {
            //有数据
            if (data.levelString.isNullOrEmpty()) {
                // This writes into the attached data, so the chosen text persists in it.
                data.levelString = "$content,"
            }
            select_level_open.text = "确认开通"
            var key = "${data.residueCourseNum}节数"
            SpannableString(String.format(resources.getString(R.string.dialog_sl_yes), key, data.levelString, content)).apply {
                setSpan(ForegroundColorSpan(Color.parseColor("#EC9D64")), indexOf(key), indexOf(key) + key.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                key = data.levelString ?: "1"
                // A missing match gives -1, which is clamped to 0 so the bold span starts at the
                // beginning instead of at a negative index.
                val levelStart = indexOf(key).let {
                    if (it < 0) 0
                    else it
                }
                setSpan(StyleSpan(Typeface.BOLD), levelStart, (data.levelString?.length ?: 0) + levelStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                key = content
                val contentStart = indexOf(key).let {
                    if (it < 0) 0
                    else it
                }
                setSpan(StyleSpan(Typeface.BOLD), contentStart, key.length + contentStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        // The arrow's enabled flag is the toggle state: when enabled, the list is shown and the
        // flag flips to disabled.
        select_level_click.setOnClickListener {
            if (select_level_arrow.isEnabled) {
                select_level_sv.visible()
            } else {
                select_level_sv.gone()
            }
            select_level_arrow.isEnabled = !select_level_arrow.isEnabled
        }
        select_level.text = content
        select_level_sv_ll.removeAllViews()

        // Each advice map becomes one row, and only its first key and first value are used.
        data.levelAdvice.forEach {
            val view = View.inflate(context, R.layout.dialog_select_item, null)

            it.values.first().let { v ->
                if (v == data.level) {
                    view.findViewById<ImageView>(R.id.select_level_item_suggest).visible()
                }
            }
            view.select_level_item_title.text = it.keys.first()
            view.setTag(R.id.tag_key, it.keys.first())
            view.setTag(R.id.tag_value, it.values.first())
            select_level_sv_ll.addView(view)
            // A row click copies its tags to the confirm button, updates the header text and
            // collapses the list by simulating a header click.
            view.setOnClickListener {
                val k = it.getTag(R.id.tag_key) as String
                val v = it.getTag(R.id.tag_value) as Int
                select_level_open.setTag(R.id.tag_key, k)
                select_level_open.setTag(R.id.tag_value, v)
                select_level.text = it.findViewById<TextView>(R.id.select_level_item_title).text
                select_level_click.performClick()
            }
        }

        select_level_close.setOnClickListener {
            dismissCallback?.invoke()
            this.dismiss()
        }

        select_level_totest.setOnClickListener {
            context?.startWeb(data.levelUrl, isFullScreen = true)
            dismiss()
        }
        //确认开通
        select_level_open.setOnClickListener {
            val k = it.getTag(R.id.tag_key) as String
            val v = it.getTag(R.id.tag_value) as Int
            // The level is found by substring, e.g. "Level 2,Unit 3" gives 2 and any other key
            // gives 0. The request itself sends the value tag.
            val level = when {
                k.contains("Level 1") -> 1
                k.contains("Level 2") -> 2
                k.contains("Level 3") -> 3
                else -> 0
            }
            //请求网络
            disposable = AppSettings.api.openCourse(v)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Logger.i(it.toString())
                        // Only code 200 counts as success. Other codes and errors just show a
                        // toast and keep the dialog open.
                        if (it.code == 200) {
                            context?.sendLocalBroadcast("com.dratavia.module.basic.update.user")
                            finishCallback?.invoke(level)
                            dismissAllowingStateLoss()
                            toast("操作成功")
                        } else {
                            toast("网络请求失败，请重试")
                        }
                    }, {
                        it.printStackTrace()
                        toast("网络请求失败，请检查网络")
                    })
        }

    }

    override fun releaseResources() {
        // Stops a pending open-course request so its callbacks do not run after release.
        disposable?.dispose()
    }

    // Narrows the return type so calls can be chained on this dialog.
    override fun attachData(data: UserLevel): SelectLevelDialog2 {
        return super.attachData(data) as SelectLevelDialog2
    }

    override fun setNotFloat(): SelectLevelDialog2 {
        return super.setNotFloat() as SelectLevelDialog2
    }
}
