/*
 * Flips its children vertically on a timer, with the direction, interval and slide duration read
 * from XML attributes. The children are filled from a ListAdapter, one view per item.
 */
package com.dratavia.module.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListAdapter;
import android.widget.ViewFlipper;

import com.dratavia.module.home.R;
import com.dratavia.module.home.ext.ViewStyler;

public class VerticalRollingLayout extends ViewFlipper {

    private int rollingType = VerticalRollingLayout.DOWN_TO_UP;
    private boolean repeat;
    private int rollingInterval;
    private int rollingDuration;
    private ListAdapter adapter;

    private static final int DOWN_TO_UP = 0;//下滚到上
    private static final int UP_TO_DOWN = 1;//上滚到下

    public VerticalRollingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalRollingLayout);
        // The defaults are down-to-up, 3500 ms between flips and 1000 ms per slide.
        this.rollingType = a.getInt(R.styleable.VerticalRollingLayout_rolling_type, VerticalRollingLayout.DOWN_TO_UP);
        this.repeat = a.getBoolean(R.styleable.VerticalRollingLayout_repeat, true);
        this.rollingInterval = a.getInt(R.styleable.VerticalRollingLayout_rolling_interval, 3500);
        this.rollingDuration = a.getInt(R.styleable.VerticalRollingLayout_rolling_duration, 1000);

        a.recycle();

        applyAnimations();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        ViewStyler.applyStyle(this, context, attrs);
    }

    public int getRollingType() {
        return rollingType;
    }

    /**
     * This only stores the value; the slide animations keep the direction set at construction.
     */
    public void setRollingType(int rollingType) {
        this.rollingType = rollingType;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        populateViews();
    }

    private void populateViews() {
        // A null adapter leaves the current children in place.
        if (adapter == null) return;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); ++i) {
            // Each item view is built fresh with no convertView, replacing all earlier children.
            addView(adapter.getView(i, null, this));
        }
    }

    private void applyAnimations() {
        clearAnimation();

        TranslateAnimation slideInAnim;
        TranslateAnimation slideOutAnim;

        // Any type other than UP_TO_DOWN rolls upward: the new child enters from one of its own
        // heights below, and the old child leaves by one height above.
        if (rollingType != VerticalRollingLayout.UP_TO_DOWN) {
            slideInAnim = createSlideAnimation(1f, 0f);
            slideOutAnim = createSlideAnimation(0f, -1f);
        } else {
            slideInAnim = createSlideAnimation(-1f, 0f);
            slideOutAnim = createSlideAnimation(0f, 1f);
        }

        // The interval sets the pause between automatic flips, while the duration is set on each
        // slide.
        setFlipInterval(rollingInterval);
        setInAnimation(slideInAnim);
        setOutAnimation(slideOutAnim);
    }

    private TranslateAnimation createSlideAnimation(float from, float to) {
        // X stays put and Y moves by multiples of the view's own height. For example, moving from
        // 1 to 0 on a 40 px row starts 40 px below and ends in place.
        TranslateAnimation rollAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);

        rollAnimation.setDuration(rollingDuration);

        return rollAnimation;
    }
}
