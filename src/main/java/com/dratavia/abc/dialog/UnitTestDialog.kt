/*
 * Shows a unit-test pop-up filled from the attached UnitTestInfo and reports the user's choice
 * through two optional callbacks. setupViews reads getData(), fills the title, subtitle, content
 * and button labels, and colours and enlarges the first match of highLightContent inside the
 * content. It then wires three throttled click streams, each of which calls its listener with the
 * stage unit and then dismisses the dialog. Every subscription goes into one CompositeDisposable
 * that releaseResources empties and disposes.
 */
package com.dratavia.abc.dialog

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.TextView
import com.orhanobut.logger.Logger
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.bean.UnitTestInfo
import com.dratavia.abc.extensions.addTo
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class UnitTestDialog : BaseDialogFragment<UnitTestInfo>() {

    /**
     * Receives popUpURL (empty when null) and the stage unit from the confirm button; while this
     * is null, the button only dismisses.
     */
    private var confirmListener: ((url: String, stageUnit: String) -> Unit)? = null
    private var cancelListener: ((stageUnit: String) -> Unit)? = null

    /**
     * Holds the three click subscriptions; once it is disposed in releaseResources, anything added
     * to it later is disposed at once.
     */
    private val disposables = CompositeDisposable()

    override fun setupViews() {
        // All three click handlers capture this. It stays empty when getData() returns null; in
        // that case only cancel and close are wired, and they report an empty stage unit.
        var stageUnit = ""
        //默认展示布局
        val data = getData()
        if (data != null) {
            stageUnit = data.stageUnit ?: ""
            requireView().findViewById<TextView>(R.id.titleTv).text = data.popUpTitle
            requireView().findViewById<TextView>(R.id.subTitle).text = data.popUpSubTitle
            //设置
            val spannableString = SpannableString(data.popUpContent.orEmpty())
            val highLightContent = data.highLightContent
            data.popUpContent?.run {
                if (this.contains(highLightContent.orEmpty())) {
                    // Only the first occurrence is styled: for content "Unit 3 test" and highlight
                    // "3", startIndex is 5 and both spans cover 5 until 6.
                    val startIndex = this.indexOf(highLightContent.orEmpty(), 0)
                    val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#8C73FF"))
                    Logger.d("startIndex = $startIndex,length = ${highLightContent.orEmpty().length}")
                    spannableString.setSpan(foregroundColorSpan, startIndex, startIndex + highLightContent.orEmpty().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    //变大
                    val int: Int = if (AppSession.isPad()) 21 else 16
                    val absoluteSizeSpan = AbsoluteSizeSpan(int, true) //true表示按dp单位来
                    spannableString.setSpan(absoluteSizeSpan, startIndex, startIndex + highLightContent.orEmpty().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // Appends to whatever text the view already holds instead of replacing it. Content
                // that lacks the highlight text is added unstyled.
                requireView().findViewById<TextView>(R.id.contentTv).append(spannableString)
            }
            requireView().findViewById<TextView>(R.id.subContent).text = data.popUpSubContent
            requireView().findViewById<TextView>(R.id.cancel).text = data.leftButton
            requireView().findViewById<TextView>(R.id.startTest).text = data.rightButton
            //防抖设置
            requireView().findViewById<TextView>(R.id.startTest).clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                confirmListener?.invoke(data.popUpURL ?: "", stageUnit)
                dismissAllowingStateLoss()
            }.addTo(disposables)
        }

        //防抖设置
        requireView().findViewById<TextView>(R.id.cancel).clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
            cancelListener?.invoke(stageUnit)
            dismissAllowingStateLoss()
        }.addTo(disposables)

        //防抖设置
        requireView().findViewById<ImageView>(R.id.close).clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
            cancelListener?.invoke(stageUnit)
            dismissAllowingStateLoss()
        }.addTo(disposables)
    }

    override fun attachData(data: UnitTestInfo): BaseDialogFragment<UnitTestInfo> {
        return super.attachData(data)
    }

    override fun releaseResources() {
        disposables.clear()
        disposables.dispose()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_unit_test
    }

}
