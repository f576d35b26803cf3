/*
 * Shows one TagCloudView row per Names group, each under a sticky text header. A single selection
 * across the list is kept as a row index plus a tag index. A tag click reports the name to
 * nameClick, updates that pair and rebinds every row. setData swaps the list and needs the
 * decoration so its cached headers are redrawn.
 */
package com.dratavia.abc.singleactivity

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.abc.bean.Names
import com.dratavia.abc.extensions.density
import com.dratavia.abc.view.TagCloudView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

class NameAdapter(val nameClick: (name: String, first: Boolean) -> Unit) :
        RecyclerView.Adapter<NameAdapter.NameViewHolder>(), StickyRecyclerHeadersAdapter<NameAdapter.NameStickyViewHolder> {
    /**
     * Index of the selected tag within selectedRow; -1 in both fields means nothing is selected.
     */
    private var selectedTag = -1
    private var selectedRow = -1
    private var names: List<Names>? = null

    // Every row gets its own header
    override fun getHeaderId(i: Int): Long {
        return i.toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): NameStickyViewHolder {
        var tv = TextView(parent.context)
        var scale = parent.context.density()
        tv.setBackgroundColor(Color.parseColor("#f2f2f2"))
        // The dp values become pixels, e.g. density 2.0 gives 10 px top and bottom and 32 px on
        // the left.
        val topBottom = (5 * scale).toInt()
        val margin = (16 * scale).toInt()
        tv.setPadding(margin, topBottom, 0, topBottom)
        tv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return NameStickyViewHolder(tv)
    }

    override fun onBindHeaderViewHolder(holder: NameStickyViewHolder, i: Int) {
        val nameList = names ?: return
        var textView = holder.itemView as TextView
        // The first header shows a fixed label and accent color instead of its group's name.
        if (i == 0) {
            textView.text = "最受欢迎"
            textView.setTextColor(Color.parseColor("#915af5"))
        } else {
            textView.text = nameList[i].name
            textView.setTextColor(Color.parseColor("#464646"))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NameViewHolder {
        return NameViewHolder(TagCloudView(parent.context))
    }

    override fun getItemCount(): Int {
        return names?.size ?: 0
    }

    class NameStickyViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class NameViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: NameViewHolder, i: Int) {
        val nameList = names ?: return
        var cloudView = holder.itemView as TagCloudView
        /**
         * Only the row matching selectedRow is marked selected, and it gets selectedTag to
         * highlight.
         */
        cloudView.setNames(nameList[i].list.toMutableList(), selectedRow == i, selectedTag) { name, index ->
            // Clicking the selected tag again clears the selection
            if (selectedRow == i && selectedTag == index) {
                // The second argument is true only when this click clears the selection.
                nameClick(name, true)
                selectedRow = -1
                selectedTag = -1
            } else {
                nameClick(name, false)
                selectedRow = i
                selectedTag = index
            }
            // Rebinds every row so the previously selected row loses its highlight.
            notifyDataSetChanged()
        }
    }

    fun setData(nameList: List<Names>?, headersDecor: StickyRecyclerHeadersDecoration) {
        // The selection is cleared because its indices would point into the old list.
        selectedTag = -1
        selectedRow = -1
        names = nameList
        notifyDataSetChanged()
        // The decoration caches header views, so without this they would keep their old text.
        headersDecor.invalidateHeaders()
    }
}
