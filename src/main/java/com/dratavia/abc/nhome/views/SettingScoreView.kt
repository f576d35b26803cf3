/*
 * Inflates a score layout with three fixed slots, each a container with a number text and a title
 * text, plus two divider lines. The slots are sized once at construction for pad or phone, then
 * filled from an ordered map in bindScores. The map's order sets the slot order, each key picks a
 * title and each value supplies the number. Each filled slot gets a throttled click subscription
 * in the caller's CompositeDisposable that reports its key and value.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.bean.ScoreInfo
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * 设置页面-成绩
 */
class SettingScoreView : ConstraintLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleInt: Int = 0) : super(context, attrs) {
        // Inflating with this as root attaches the children, so findViewById works afterwards;
        // adjustLayout must run after this because it looks up those children.
        LayoutInflater.from(context).inflate(R.layout.layout_setting_score, this)

        //调整布局
        adjustLayout()
    }

    /**
     * The map must hold at most three entries, since a fourth would index past the three-element
     * slot arrays and throw.
     */
    fun bindScores(scoreMap : LinkedHashMap<String, ScoreInfo>, disposeBag : CompositeDisposable, itemClick : (Pair<String, ScoreInfo?>) -> Unit){

        //三个成绩容器
        val container1 = findViewById<LinearLayout>(R.id.container1)
        val container2 = findViewById<LinearLayout>(R.id.container2)
        val container3 = findViewById<LinearLayout>(R.id.container3)

        //数字文本
        val numText1 = findViewById<TextView>(R.id.numText1)
        val numText2 = findViewById<TextView>(R.id.numText2)
        val numText3 = findViewById<TextView>(R.id.numText3)

        //标题文本
        val titleText1 = findViewById<TextView>(R.id.titleText1)
        val titleText2 = findViewById<TextView>(R.id.titleText2)
        val titleText3 = findViewById<TextView>(R.id.titleText3)

        val containerArr = arrayOf(container1, container2, container3)
        val numTextArr = arrayOf(numText1, numText2, numText3)
        val titleTextArr= arrayOf(titleText1, titleText2, titleText3)

        // With n entries, n minus 1 divider lines are shown; a size of 0 matches no branch and
        // leaves the lines as they were.
        when(scoreMap.size){
            1 -> {
                findViewById<View>(R.id.line1).gone()
                findViewById<View>(R.id.line2).gone()
            }
            2 -> {
                findViewById<View>(R.id.line1).visible()
                findViewById<View>(R.id.line2).gone()
            }
            3 -> {
                findViewById<View>(R.id.line1).visible()
                findViewById<View>(R.id.line2).visible()
            }
        }

        //多余的容器隐藏
        containerArr.forEachIndexed { index, _ ->
            if(index < scoreMap.size){
                // Slots below the map size are shown and the rest are hidden; for example, a size
                // of 2 shows slots 0 and 1 and hides slot 2.
                containerArr[index].visible()
            }else{
                containerArr[index].gone()
            }
        }

        //填充内容
        var index = 0
        // A LinkedHashMap iterates in insertion order, so the first key inserted fills slot 0 and
        // index advances by one per key.
        for(scoreKey in scoreMap.keys){
            val scoreInfo = scoreMap[scoreKey]
            // A null ScoreInfo, or a null value, leaves the number text empty.
            numTextArr[index].text = scoreInfo?.value
            // Only "integrals" and "remaining" have their own labels; every other key falls back
            // to the medal label.
            titleTextArr[index].text = when(scoreKey){
                "integrals" -> "金币"
                "remaining" -> "剩余节数"
                else -> "成就勋章"
            }
            val targetContainer = containerArr[index]
            //点击
            disposeBag.add(RxView.clicks(targetContainer).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe {
                        // The lambda captures this iteration's key and value, so each slot reports
                        // its own pair; taps within a second of the first are dropped.
                        itemClick.invoke(Pair(scoreKey, scoreInfo))
                    })
            index++
        }
    }

    //调整布局
    private fun adjustLayout(){

        //三个成绩容器
        val container1 = findViewById<LinearLayout>(R.id.container1)
        val container2 = findViewById<LinearLayout>(R.id.container2)
        val container3 = findViewById<LinearLayout>(R.id.container3)

        //数字文本
        val numText1 = findViewById<TextView>(R.id.numText1)
        val numText2 = findViewById<TextView>(R.id.numText2)
        val numText3 = findViewById<TextView>(R.id.numText3)

        //标题文本
        val titleText1 = findViewById<TextView>(R.id.titleText1)
        val titleText2 = findViewById<TextView>(R.id.titleText2)
        val titleText3 = findViewById<TextView>(R.id.titleText3)

        // The arrays are index-aligned, so position i refers to the same slot's container, number
        // and title.
        val containerArr = arrayOf(container1, container2, container3)
        val numTextArr = arrayOf(numText1, numText2, numText3)
        val titleTextArr= arrayOf(titleText1, titleText2, titleText3)

        // AppSession.isPad() is read only here, at construction. Later changes do not resize the
        // view.
        if(AppSession.isPad()){
            //平板

            //标题字体
            for(titleText in titleTextArr){
                // On a pad, titles use pt_14 and numbers use pt_28, both applied in pixels.
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.pt_14))
            }

            //数字文字
            for(numText in numTextArr){
                numText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.pt_28))
            }

            //间距
            containerArr.forEachIndexed { index, linearLayout ->
                val layoutParam = linearLayout.layoutParams as ConstraintLayout.LayoutParams
                // Slot 0 keeps the start margin from the layout; on a pad, slot 1 gets pt_60 and
                // slot 2 gets pt_32.
                when(index){
                    1 -> layoutParam.marginStart = context.dimenInt(R.dimen.pt_60)
                    2 -> layoutParam.marginStart = context.dimenInt(R.dimen.pt_32)
                }
                linearLayout.layoutParams = layoutParam
            }

            //调整分割线
            //line1
            val layoutParam1 = findViewById<View>(R.id.line1).layoutParams as ConstraintLayout.LayoutParams
            // Assigning the params back makes the view apply the new margin on its next layout
            // pass.
            layoutParam1.marginStart = context.dimenInt(R.dimen.pt_32)
            findViewById<View>(R.id.line1).layoutParams = layoutParam1

            //line2
            val layoutParam2 = findViewById<View>(R.id.line2).layoutParams as ConstraintLayout.LayoutParams
            // On a pad, line1 gets pt_32 and line2 gets pt_60, the reverse of the slot margins
            // above.
            layoutParam2.marginStart = context.dimenInt(R.dimen.pt_60)
            findViewById<View>(R.id.line2).layoutParams = layoutParam2

        }else{
            //手机

            //标题字体大小
            for(titleText in titleTextArr){
                // On a phone, titles use pt_12 and numbers use pt_23, and the divider margins are
                // left as the layout defines them.
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.pt_12))
            }

            //数字文字
            for(numText in numTextArr){
                numText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.pt_23))
            }

            //间距
            containerArr.forEachIndexed { index, linearLayout ->
                if(index == 0){
                    //不需要设置第一项的左边距
                }else{
                    val layoutParam = linearLayout.layoutParams as ConstraintLayout.LayoutParams
                    // On a phone, slots 1 and 2 both get a pt_26 start margin.
                    layoutParam.marginStart = context.dimenInt(R.dimen.pt_26)
                    linearLayout.layoutParams = layoutParam
                }
            }
        }

    }
}
