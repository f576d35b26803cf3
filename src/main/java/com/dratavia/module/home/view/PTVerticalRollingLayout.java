/*
 * Rolls the marquee text of a list of items and, after each flip, reports the position stored in
 * the shown child's tag to an optional listener.
 */
package com.dratavia.module.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dratavia.module.home.R;
import com.dratavia.module.home.ext.ViewStyler;
import com.sunfusheng.marqueeview.IMarqueeItem;
import com.sunfusheng.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PTVerticalRollingLayout extends MarqueeView {

    private OnPositionChangedListener callback;

    /**
     * The list starts empty and setMessages swaps null for an empty list, so getMessages never
     * returns null.
     */
    private List<? extends IMarqueeItem> messages = Collections.emptyList();

    public List<? extends IMarqueeItem> getMessages() {
        return messages;
    }

    /**
     * Keeps the items and rolls their texts, one per child tagged with its position. Null means
     * no items.
     */
    public void setMessages(List<? extends IMarqueeItem> messages) {
        this.messages = messages == null ? Collections.<IMarqueeItem>emptyList() : messages;
        List<CharSequence> texts = new ArrayList<>();
        for (IMarqueeItem item : this.messages) {
            texts.add(item.marqueeMessage());
        }
        startWithList(texts);
    }

    public OnPositionChangedListener getCallback() {
        return callback;
    }

    public void setCallback(OnPositionChangedListener callback) {
        this.callback = callback;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        ViewStyler.applyStyle(this, context, attrs);
    }

    public PTVerticalRollingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.VerticalRollingLayout);
        a.recycle();
    }

    @Override
    public void showNext() {
        super.showNext();

        // The callback is skipped while no child is shown, which is when getPosition returns -1.
        if (callback != null && getPosition() != -1) {
            callback.onPositionChanged(getPosition());
        }
    }

    @Override
    public int getPosition() {
        // The tag must be a non-null Integer; any other tag makes the cast or the unboxing throw.
        return getCurrentView() == null ? -1 : (int) getCurrentView().getTag();
    }

    /**
     * Called with the position of each child that showNext brings into view.
     */
    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }
}
