/*
 * Gives horizontal offsets to items whose tag is a string like "group_index". The first column
 * gets the left inset, the last column gets the right inset, and middle columns get a quarter of
 * space. Views with any other tag get no offsets.
 */
package com.dratavia.abc.nlogin.info

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GroupItemDecoration(
        private val space :Int,
        private val left : Int,
        private val right : Int,
        private val column : Int = 3,
        private val adapter: NameGroupAdapter) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val tag = view.tag
        if (tag is String) {
            val info = tag.split("_")
            val group = info[0].toInt()
            val childIndex =  info[1].toInt()
            // For example, with column 3 and index 5, 5 % 3 = 2 = column - 1, so only the right
            // inset is set. When column is 1, the 0 branch wins.
            when (childIndex%column) {
               0->{
                   outRect.left = left
               }
                column-1 ->{
                    outRect.right = right
                }
                else -> {
                    outRect.left = space/4
                }
            }
        } else if (tag is Int) {

        }


    }
}
