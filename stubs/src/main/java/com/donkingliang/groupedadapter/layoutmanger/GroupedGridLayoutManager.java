// Stands in for GroupedRecyclerViewAdapter's GroupedGridLayoutManager
// (com.donkingliang.groupedadapter.layoutmanger): a GridLayoutManager giving headers and footers a
// full row and each child getChildSpanSize columns.
package com.donkingliang.groupedadapter.layoutmanger;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;

public class GroupedGridLayoutManager extends GridLayoutManager {

    private final GroupedRecyclerViewAdapter adapter;

    public GroupedGridLayoutManager(Context context, int spanCount, GroupedRecyclerViewAdapter adapter) {
        super(context, spanCount);
        this.adapter = adapter;
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (GroupedGridLayoutManager.this.adapter.getItemViewType(position) == GroupedRecyclerViewAdapter.TYPE_CHILD) {
                    int[] place = GroupedGridLayoutManager.this.adapter.locate(position);
                    return getChildSpanSize(place[0], place[1]);
                }
                return getSpanCount();
            }
        });
    }

    public int getChildSpanSize(int groupPosition, int childPosition) {
        return 1;
    }
}
