// Stands in for GroupedRecyclerViewAdapter (com.donkingliang.groupedadapter.adapter): lays groups
// out as [header] children [footer] in one flat RecyclerView list and maps positions both ways.
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.groupedadapter.holder.BaseViewHolder;

public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_CHILD = 3;

    public interface OnChildClickListener {
        void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition);
    }

    protected Context mContext;
    private OnChildClickListener onChildClickListener;

    public GroupedRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        onChildClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? getHeaderLayout(viewType)
                : viewType == TYPE_FOOTER ? getFooterLayout(viewType) : getChildLayout(viewType);
        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BaseViewHolder baseHolder = (BaseViewHolder) holder;
        int[] place = locate(position);
        int type = getItemViewType(position);
        // Only child rows get a click handler here; the library also offers header and footer
        // click listeners.
        if (type == TYPE_HEADER) {
            onBindHeaderViewHolder(baseHolder, place[0]);
        } else if (type == TYPE_FOOTER) {
            onBindFooterViewHolder(baseHolder, place[0]);
        } else {
            onBindChildViewHolder(baseHolder, place[0], place[1]);
            holder.itemView.setOnClickListener(v -> {
                int at = baseHolder.getBindingAdapterPosition();
                if (onChildClickListener != null && at != RecyclerView.NO_POSITION) {
                    int[] now = locate(at);
                    onChildClickListener.onChildClick(this, baseHolder, now[0], now[1]);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int group = 0; group < getGroupCount(); group++) {
            count += countGroupItems(group);
        }
        return count;
    }

    /**
     * This stub returns only these three fixed types, while the library asks getHeaderViewType,
     * getFooterViewType and getChildViewType, which a subclass may override.
     */
    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        if (place[1] == -1) {
            return TYPE_HEADER;
        }
        if (place[1] == getChildrenCount(place[0])) {
            return TYPE_FOOTER;
        }
        return TYPE_CHILD;
    }

    private int countGroupItems(int group) {
        return (hasHeader(group) ? 1 : 0) + getChildrenCount(group) + (hasFooter(group) ? 1 : 0);
    }

    /**
     * Finds the group of a flat position and the place in it: -1 for its header, the child index,
     * or the children count for its footer.
     */
    public int[] locate(int position) {
        int first = 0;
        for (int group = 0; group < getGroupCount(); group++) {
            int count = countGroupItems(group);
            if (position < first + count) {
                int offset = position - first - (hasHeader(group) ? 1 : 0);
                return new int[]{group, offset};
            }
            first += count;
        }
        return new int[]{-1, -1};
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);
}
