/*
 * A horizontal LinearLayout that rebuilds its children from a list of course items each time
 * bindItems is called. Each item gets an inflated cell with an equal share of the width. Its icon
 * and title are sized by whether AppSession reports a pad, and Glide loads its image when one is
 * present. A throttled click subscription goes into the caller's CompositeDisposable and reports
 * the item's url, landscape flag and type. Subscriptions added by earlier binds stay in that bag
 * until the caller disposes or clears it.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.bean.CourseItem
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * 设置页面-课程
 */
class SettingCourseItem : LinearLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleInt: Int = 0) : super(context, attrs) {
        // Children sit side by side in one row and are centred vertically.
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * itemClick never receives null: a missing url or type becomes an empty string, and a missing
     * landscape becomes false.
     */
    fun bindItems(items : List<CourseItem>, disposeBag: CompositeDisposable, itemClick : (url : String, landscape : Boolean, type : String) -> Unit){

        // Clearing first makes a repeated bind replace the cells rather than append to them; an
        // empty list leaves the row empty.
        removeAllViews()

        for(courseItem in items){
            //初始化
            val layout = LayoutInflater.from(context).inflate(R.layout.layout_settting_course_item, this, false)
            // The cell is inflated with this as root but not attached, so its layout params are
            // LinearLayout params and the cast below holds.
            addView(layout)

            //权重, 宽度
            val layoutParam = layout?.layoutParams as LayoutParams
            // Weight 1 with zero width splits the row evenly; for example, three items each take
            // one third of the width.
            layoutParam.weight = 1f
            layoutParam.width = 0
            layout.layoutParams = layoutParam

            val icon = layout.findViewById<ImageView>(R.id.icon)
            val titleTv = layout.findViewById<TextView>(R.id.titleTv)

            //调整图标大小
            val layoutParam1 = icon.layoutParams as LayoutParams
            // The icon's params are cast to LinearLayout params, so the icon's parent in the
            // inflated cell must be a LinearLayout.
            layoutParam1.width = if(AppSession.isPad()) context.dimenInt(R.dimen.pt_65) else context.dimenInt(R.dimen.pt_40)
            layoutParam1.height = if(AppSession.isPad()) context.dimenInt(R.dimen.pt_65) else context.dimenInt(R.dimen.pt_40)
            icon.layoutParams = layoutParam1

            //调整标题字体大小
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(if(AppSession.isPad()) R.dimen.pt_20 else R.dimen.pt_12))

            //设置图标和标题
            courseItem.icon?.let {
                // Glide runs only when the item has an icon and cross-fades the image in;
                // otherwise the icon shows what the layout defines.
                Glide.with(icon.context).applyDefaultRequestOptions(RequestOptions()).load(it)
                        .transition(DrawableTransitionOptions.withCrossFade()).into(icon)
            }
            titleTv.text = courseItem.text

            //项点击
            disposeBag.add(RxView.clicks(layout).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe {
                        // throttleFirst passes the first tap and drops any further taps within the
                        // next second.
                        itemClick.invoke(courseItem.url ?: "", courseItem.landscape ?: false, courseItem.type ?: "")
                    })

        }
    }

}
