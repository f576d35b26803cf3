/*
 * RecyclerView holder base whose subclasses fill their view from one item.
 */
package com.dratavia.module.basic

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: T)
}
