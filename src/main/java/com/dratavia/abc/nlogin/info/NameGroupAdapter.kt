/*
 * Shows names in a RecyclerView split into groups, where each group has a header and child rows
 * holding the two name fields, enName and cnName, using the grouped adapter library. setNameGroups
 * fills the backing list and setSelectedTag marks one row by a "group_child" tag; both trigger a
 * full rebind. Binding the row whose tag matches plays a four-frame voice icon animation through
 * an Rx interval, and that subscription joins the caller's CompositeDisposable. Child clicks look
 * up the row's names and pass them to itemClick, and flatPosition turns a group index into a flat
 * count.
 */
package com.dratavia.abc.nlogin.info

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import com.donkingliang.groupedadapter.holder.BaseViewHolder
import com.dratavia.core.R
import com.dratavia.abc.bean.Names
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class NameGroupAdapter(val context: Context, private val dispose: CompositeDisposable, val itemClick: (groupPosition: Int, childPosition: Int, enName: String?, chName: String?, holder: BaseViewHolder) -> Unit) :
    GroupedRecyclerViewAdapter(context) {

    /**
     * Holds a "group_child" string in the same format that onBindChildViewHolder writes into each
     * row's tag; null matches no row.
     */
    private var selectedTag: String? = null
    private var itemTotal = -1
    private var nameGroups = ArrayList<Names>()

    init {
        // The library supplies group and child positions, which index nameGroups directly; the
        // holder is passed on so the caller can use it.
        setOnChildClickListener { adapter, holder, groupPosition, childPosition ->
            val enName = nameGroups[groupPosition].list[childPosition].enName
            val cnName = nameGroups[groupPosition].list[childPosition].cnName
            itemClick.invoke(groupPosition, childPosition, enName, cnName, holder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only child rows get the extra top margin; headers keep their layout's params.
        if (viewType == TYPE_CHILD) {
            val lp = holder.itemView.layoutParams as RecyclerView.LayoutParams
            lp.topMargin = context.dimenInt(R.dimen.pt_10)
            holder.itemView.layoutParams = lp
        }
        return holder
    }

    override fun getGroupCount(): Int {
        return nameGroups.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        val count = nameGroups[groupPosition].list.size
        itemTotal += count
        return count
    }

    override fun hasHeader(groupPosition: Int): Boolean {
        return true
    }

    override fun hasFooter(groupPosition: Int): Boolean {
        return false
    }

    override fun getHeaderLayout(viewType: Int): Int {
        return R.layout.layout_name_sticky_header
    }

    override fun getFooterLayout(viewType: Int): Int {
        return 0
    }

    override fun getChildLayout(viewType: Int): Int {
        return R.layout.layout_name_item
    }

    override fun onBindHeaderViewHolder(holder: BaseViewHolder?, groupPosition: Int) {
        // The first group's header shows only the image and hides the text; every later header
        // shows the group's name instead.
        if (groupPosition == 0) {
            holder?.itemView?.findViewById<ImageView>(R.id.imageView)?.let {
                it.visible()
            }
            holder?.itemView?.findViewById<TextView>(R.id.textView)?.let {
                it.gone()
            }
        } else {
            holder?.itemView?.findViewById<ImageView>(R.id.imageView)?.let {
                it.gone()
            }
            holder?.itemView?.findViewById<TextView>(R.id.textView)?.let {
                it.visible(nameGroups[groupPosition].name)
            }
        }

        // Header tags are Int group positions, while child rows carry String tags, so a tag's type
        // tells the two apart.
        holder?.itemView?.tag = groupPosition

    }

    override fun onBindFooterViewHolder(holder: BaseViewHolder?, groupPosition: Int) {

    }

    override fun onBindChildViewHolder(holder: BaseViewHolder?, groupPosition: Int, childPosition: Int) {
        holder?.itemView?.findViewById<TextView>(R.id.enName)?.let {
            it.text = nameGroups[groupPosition].list[childPosition].enName
        }

        holder?.itemView?.findViewById<TextView>(R.id.chName)?.let {
            it.text = nameGroups[groupPosition].list[childPosition].cnName
        }

        holder?.itemView?.tag = "${groupPosition}_${childPosition}"

        // interval(0, 100 ms) with take(4) emits 0, 1, 2, 3, so the icon steps through drawables
        // name_voice_0 to name_voice_3, looked up by name, one every 100 ms starting at once.
        if (selectedTag == "${groupPosition}_${childPosition}") {
            var subscribe = Observable.interval(0,100,TimeUnit.MILLISECONDS).take(4).subscribe { frame ->
                holder?.itemView?.post {
                    holder?.itemView?.findViewById<ImageView>(R.id.voice)?.let {
                        it.setImageResource(context.resources.getIdentifier("name_voice_$frame","drawable",context.packageName))
                    }
                }
            }
            // Adding the subscription to dispose lets the owner cancel an animation that is still
            // running when it clears that container.
            subscribe.addTo(dispose)
            holder?.itemView?.background=context.resources.getDrawable(R.drawable.name_item_select_bg)
        } else {
            // Rows that are not selected reset to frame 0 and the plain background, because a
            // recycled view may still show the selected look.
            holder?.itemView?.findViewById<ImageView>(R.id.voice)?.let {
                it.setImageResource(R.drawable.name_voice_0)
            }
            holder?.itemView?.background=context.resources.getDrawable(R.drawable.name_item_bg)
        }

    }


    fun setNameGroups(nameGroups: List<Names>?) {
        // A null list leaves the adapter empty. The items are copied into the adapter's own list,
        // so later changes to the caller's list don't show until this is called again.
        this.nameGroups.clear()
        nameGroups?.forEach {
            this.nameGroups.add(it)
        }
        notifyDataSetChanged()
    }

    fun setSelectedTag(childTag: String) {
        selectedTag = childTag
        notifyDataSetChanged()
    }

    // Adds the child counts of all groups whose index is below pos to pos
    fun flatPosition(pos: Int): Int {
        var c = 0
        var position = pos
        nameGroups.forEach {
            // Example: with group sizes [3, 5, 4], pos 2 gives 2 + 3 + 5 = 10, and pos 0 stays 0.
            if (pos > c) {
                position += it.list.size
            }
            c++
        }
        return position
    }

}
