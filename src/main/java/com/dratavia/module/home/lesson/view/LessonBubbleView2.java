/*
 * Spawns small dot images that rise from near the bottom of the parent to its top along random
 * cubic Bezier paths, fading as they go and removing themselves when their animation ends. A
 * Handler loop drives this: each start message adds one bubble and reposts itself 300 ms later,
 * while stopBubbles clears the queue and posts a message that removes every child. Visibility
 * changes and window attach and detach start and stop the loop, and a repeating pulse animator is
 * created and cancelled alongside it. All positions come from the parent's measured size.
 */
package com.dratavia.module.home.lesson.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dratavia.module.home.R;

import java.util.Random;

public class LessonBubbleView2 extends RelativeLayout {

    private Random random = new Random();
    private ValueAnimator pulseAnimator;
    /**
     * True when the view was detached while running, so onAttachedToWindow restarts the loop once.
     */
    private boolean resumeOnAttach;

    public LessonBubbleView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LessonBubbleView2(Context context) {
        this(context, null);
    }

    public LessonBubbleView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void addBubbles(Context context, int nums) {
        // Clamps the count to the range 1 to 5; for example 0 becomes 1 and 9 becomes 5.
        if (nums <= 0) {
            nums = 1;
        } else if (nums > 5) {
            nums = 5;
        }
        int width = (int) getResources().getDimension(R.dimen.pt_10);
        // The size is picked once per call, so every bubble from one call shares it; with a 10 px
        // dimension it lies between 5 and 14 px.
        int size = random.nextInt(width) + (width / 2);
        for (int i = 0; i < nums; i++) {
            int safeWidth = getSafeWidth();
            // An unmeasured parent gives width 0, and nextInt needs a positive bound, so no bubble
            // is added until layout has run.
            if (safeWidth <= 0) {
                break;
            }
            float x2 = random.nextInt(safeWidth);
            float centerX;
            // A pick in the left half starts the bubble within 100 px of the left edge; otherwise
            // it starts 100 px from the right edge. For example, width 720 and x2 500 give centerX
            // 620.
            if (x2 < getSafeWidth() / 2) {
                centerX = random.nextInt(100);
            } else {
                centerX = getSafeWidth() - 100;
            }
            PointF startPointF = new PointF(centerX, getSafeHeight());
            PointF endPointF = new PointF(centerX, 0);
            ImageView bubbleImg = new ImageView(context);

            bubbleImg.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            addView(bubbleImg);
            bubbleImg.setBackgroundResource(R.drawable.home_lesson_card_dot);
            // The first control point comes from the upper third and the second from the lower
            // half of the safe height.
            ValueAnimator bubbleAnim = ValueAnimator.ofObject(
                    new BezierEvaluator(
                            computeBubblePoint(2, centerX),
                            computeBubblePoint(1, centerX)),
                    startPointF,
                    endPointF);
            bubbleAnim.addUpdateListener(animation -> updateBubble(bubbleImg, animation));
            bubbleAnim.setInterpolator(new DecelerateInterpolator());
            bubbleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Removing each finished bubble keeps children from piling up while the loop
                    // adds one every 300 ms.
                    removeView(bubbleImg);
                }
            });
            bubbleAnim.setDuration(2500);
            bubbleAnim.start();
        }
    }

    private static void updateBubble(ImageView bubbleImg, ValueAnimator animation) {
        PointF animatedValue = (PointF) animation.getAnimatedValue();
        bubbleImg.setX(animatedValue.x);
        bubbleImg.setY(animatedValue.y);
        // Alpha is 1.3 at the start and 0.3 at the end, crossing 1.0 when the fraction reaches
        // 0.3.
        bubbleImg.setAlpha(1.3f - animation.getAnimatedFraction());
    }

    /**
     * get bubble show safe width
     */
    private int getSafeWidth() {
        View view = (View) getParent();
        return view.getMeasuredWidth();
    }

    /**
     * get bubble show safe height
     */
    private int getSafeHeight() {
        View view = (View) getParent();
        return (int) (view.getMeasuredHeight() - getResources().getDimension(R.dimen.pt_30));
    }

    /**
     * compute bubble point
     *
     * @param type type
     */
    private PointF computeBubblePoint(int type, float startX) {
        // Type 1 gives x from 49 px left to 50 px right of startX, with y in the lower half of the
        // safe height. Type 2 gives x 50 to 149 px right of startX, with y in the top third. With
        // startX 100, type 1 gives x -50 and type 2 gives x 51 to 150. Any other type returns (0,
        // 0). For example, startX 620 with a safe height of 900 gives type 1 x 571..670 and y
        // 450..899. nextInt needs a safe height of at least 2 for type 1 and 3 for type 2.
        PointF pointF = new PointF();
        // lower area
        if (type == 1) {
            if (startX == 100) {
                pointF.x = startX - 150;
            } else {
                pointF.x = (startX - random.nextInt(100)) + 50;
            }
            pointF.y = random.nextInt(getSafeHeight() / 2) + getSafeHeight() / 2;
        }
        // upper area
        else if (type == 2) {
            if (startX == 100) {
                pointF.x = (startX - random.nextInt(100)) + 50;
            } else {
                pointF.x = (startX + random.nextInt(100)) + 50;
            }
            pointF.y = random.nextInt(getSafeHeight() / 3);
        }
        return pointF;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any visibility other than GONE, including INVISIBLE, starts the loop.
        if (visibility == View.GONE) {
            stopBubbles();
        } else {
            startBubbles();
        }
    }


    /**
     * start bubbles anim
     */
    public void startBubbles() {
        // Dropping any queued start message and the old pulse first keeps repeated calls from
        // running two loops at once.
        animationHandler.removeMessages(BUBBLE_START);
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        animationHandler.sendEmptyMessage(BUBBLE_START);
        pulseAnimator = ValueAnimator.ofFloat(1f, 1.05f);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setDuration(500);
        pulseAnimator.addUpdateListener(animation -> onPulseUpdate(animation));
        pulseAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view set GONE while detached stays stopped, as setVisibility(GONE) leaves it.
        if (resumeOnAttach && getVisibility() != View.GONE) {
            resumeOnAttach = false;
            startBubbles();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // This is read before stopBubbles, which nulls the pulse animator that marks the loop as
        // running.
        resumeOnAttach = pulseAnimator != null;
        stopBubbles();
        super.onDetachedFromWindow();
    }

    // The pulse value is read but not applied to any view.
    private static void onPulseUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
    }

    /**
     * stop bubbles anim
     */
    public void stopBubbles() {
        // Clearing every pending message first means no queued start can add a bubble after the
        // stop message clears the children.
        animationHandler.removeCallbacksAndMessages(null);
        animationHandler.sendEmptyMessage(BUBBLE_STOP);
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
    }

    private static final int BUBBLE_START = 0;
    private static final int BUBBLE_STOP = 1;

    /**
     * Created without a Looper, so it handles messages on the looper of the thread that builds the
     * view.
     */
    private Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BUBBLE_START:
                    LessonBubbleView2.this.addBubbles(LessonBubbleView2.this.getContext(), 1);
                    LessonBubbleView2.this.animationHandler.sendEmptyMessageDelayed(BUBBLE_START, 300);
                    break;
                case BUBBLE_STOP:
                    LessonBubbleView2.this.removeAllViews();
                    break;
            }
        }
    };

}
