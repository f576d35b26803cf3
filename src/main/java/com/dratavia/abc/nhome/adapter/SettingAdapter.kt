/*
 * Shows a list of CourseItem entries as settings rows in a RecyclerView, all built from one
 * layout. onCreateViewHolder sizes each new holder's icon, arrow, title, divider and switch once,
 * using larger sizes and side margins when AppSession.isPad() is true. onBindViewHolder then fills
 * in the icon and title and picks the trailing control for the item at that position. Rows of type
 * "list_weixin" show a switch whose tap area reports to wechatClick. Every other row shows an
 * arrow and reports its taps through itemClick.
 */
package com.dratavia.abc.nhome.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding2.view.clicks
import com.kyleduo.switchbutton.SwitchButton
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.bean.CourseItem
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import com.dratavia.module.basic.extension.onClick
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * showLastDivider decides whether the final row keeps its divider. itemClick receives the row's
 * URL, its landscape flag and a type code worked out during binding.
 */
class SettingAdapter(
    private val context: Context,
    private val courseItems: List<CourseItem>,
    private val disposeBag: CompositeDisposable,
    val itemClick: (url: String, landscape: Boolean, type: Int) -> Unit,
    val wechatClick: (CompoundButton) -> Unit,
    private val showLastDivider: Boolean,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_setting_list_url, parent, false)
        // Sizing happens here, once per holder, so binding only has to change content and
        // visibility. Each edited LayoutParams is assigned back to its view so the new values are
        // applied.
        return ViewHolder(view).apply {
            view.layoutParams.also {
                it.height = context.dimenInt(
                    if (AppSession.isPad()) R.dimen.pt_86 else R.dimen.pt_56
                )
                view.layoutParams = it
            }

            //图标
            this.itemView.findViewById<ImageView>(R.id.iconImg).apply {
                (layoutParams as ConstraintLayout.LayoutParams).also {
                    it.width =
                        if (AppSession.isPad()) context.dimenInt(R.dimen.pt_38) else context.dimenInt(
                            R.dimen.pt_24
                        )
                    it.height =
                        if (AppSession.isPad()) context.dimenInt(R.dimen.pt_38) else context.dimenInt(
                            R.dimen.pt_24
                        )
                    // On phones the icon sits flush with the start edge; on tablets it is inset by
                    // pt_20.
                    it.marginStart =
                        if (AppSession.isPad()) context.dimenInt(R.dimen.pt_20) else 0


                    layoutParams = it
                }
            }
            this.itemView.findViewById<ImageView>(R.id.arrowIcon).apply {
                (layoutParams as ConstraintLayout.LayoutParams).also {
                    it.width =
                        if (AppSession.isPad()) context.dimenInt(R.dimen.pt_26) else context.dimenInt(
                            R.dimen.pt_16
                        )
                    it.height =
                        if (AppSession.isPad()) context.dimenInt(R.dimen.pt_26) else context.dimenInt(
                            R.dimen.pt_16
                        )
                    it.marginEnd =
                        if (AppSession.isPad()) context.dimenInt(R.dimen.pt_20) else 0


                    layoutParams = it
                }
            }
            //设置字体大小
            this.itemView.findViewById<TextView>(R.id.titleTv)
                .setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    if (AppSession.isPad()) context.dimen(R.dimen.pt_26) else context.dimen(R.dimen.pt_16)
                )


            //分割线
            this.itemView.findViewById<View>(R.id.line).apply {
                (layoutParams as ConstraintLayout.LayoutParams).also {
                    it.marginEnd = if (AppSession.isPad()) context.dimenInt(R.dimen.pt_20) else 0
                    it.marginStart = if (AppSession.isPad()) context.dimenInt(R.dimen.pt_20) else 0
                    layoutParams = it
                }
            }

            //switch
            this.itemView.findViewById<SwitchButton>(R.id.switchIcon).apply {
                (layoutParams as ConstraintLayout.LayoutParams).also {
                    it.marginEnd = if (AppSession.isPad()) context.dimenInt(R.dimen.pt_20) else 0
                    layoutParams = it
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return courseItems.size
    }


    /**
     * Holders are recycled, so every visibility, text and click setting is written on every bind
     * rather than only when it differs from the default.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = courseItems[position]


        holder.itemView.findViewById<ImageView>(R.id.iconImg).apply {
            // When the icon is null, no load is made, so a recycled holder may still show the
            // image from its previous row.
            item.icon?.also { icon ->
                Glide.with(context)
                    .applyDefaultRequestOptions(RequestOptions())
                    .load(icon)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(this)
            }
        }
        holder.itemView.findViewById<TextView>(R.id.titleTv).apply {
            // One particular title is shown under different text. The same raw title is checked
            // again below to pick its URL.
            text = if (item.text == "关于葡萄英语") "关于小树学堂" else item.text
        }

        when (item.type) {
            "list_weixin" -> holder.itemView.apply {
                findViewById<ImageView>(R.id.arrowIcon).gone()
                findViewById<SwitchButton>(R.id.switchIcon).visible()
                // A recycled holder drops the click of the row it showed before.
                setOnClickListener(null)
                // Comparing with true makes a null open flag show the switch as off.
                findViewById<SwitchButton>(R.id.switchIcon).isChecked = item.open == true
            }
            else -> holder.itemView.apply {
                findViewById<ImageView>(R.id.arrowIcon).visible()
                findViewById<SwitchButton>(R.id.switchIcon).gone()
                // throttleFirst passes the first tap in each one-second window and drops the rest.
                // For example, taps at 0 s, 0.4 s and 1.2 s deliver only the ones at 0 s and 1.2
                // s.
                clicks()
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe {

                        // The title that gets different display text also opens a fixed URL.
                        // Otherwise a null url is sent as an empty string.
                        val url = if (item.text == "关于葡萄英语")
                            "https://www.courses.example/onlinepages/mycourse/about_b"
                        else item.url ?: ""

                        // The type code is 0 only for "list_url" and 1 for any other type that
                        // reaches this branch. A null landscape flag is sent as false.
                        itemClick(url, item.landscape ?: false, if (item.type != "list_url") 1 else 0)
                    }
            }
        }

        // The else branch is needed because a holder that last showed the final row can be reused
        // for a middle row.
        if (position == itemCount - 1 && !showLastDivider) {
            holder.itemView.findViewById<View>(R.id.line).gone()
        } else {
            holder.itemView.findViewById<View>(R.id.line).visible()
        }

        // This listener is set on every row, not only switch rows. It passes the SwitchButton
        // itself, so the callback can read or change its checked state.
        holder.itemView.findViewById<View>(R.id.switchIconClick).onClick(
            click = {
                wechatClick.invoke(holder.itemView.findViewById<SwitchButton>(R.id.switchIcon))
            })


    }

    /**
     * No views are cached here, so binding looks each one up with findViewById.
     */
    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view)
}
