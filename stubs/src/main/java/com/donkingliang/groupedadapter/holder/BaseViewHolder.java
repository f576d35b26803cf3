// Stands in for GroupedRecyclerViewAdapter's BaseViewHolder (com.donkingliang.groupedadapter.holder): the holder of header, footer and child rows.
package com.donkingliang.groupedadapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
