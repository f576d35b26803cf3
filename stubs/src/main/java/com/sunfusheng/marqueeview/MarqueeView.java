// Stands in for MarqueeView (com.sunfusheng.marqueeview): a ViewFlipper with one TextView per text
// (tagged with its position), sliding each text up out of view every three seconds.
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

public class MarqueeView extends ViewFlipper {

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The flip interval and animation duration are fixed here, and MarqueeView's own styled
        // attributes passed in attrs are not read.
        setFlipInterval(3000);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(1000);
        return animation;
    }

    public void startWithList(List<? extends CharSequence> messages) {
        stopFlipping();
        removeAllViews();
        for (int i = 0; i < messages.size(); i++) {
            TextView text = new TextView(getContext());
            text.setText(messages.get(i));
            text.setSingleLine();
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTag(i);
            addView(text);
        }
        if (messages.size() > 1) {
            startFlipping();
        }
    }

    public int getPosition() {
        return getCurrentView() == null ? -1 : (int) getCurrentView().getTag();
    }
}
