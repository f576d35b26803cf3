/*
 * Supplies PointF values to a property animation along a cubic Bezier curve: the two control
 * points are fixed when the evaluator is built, while the animator passes the fraction and the
 * start and end points on each frame.
 */
package com.dratavia.module.home.lesson.view;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator {
    private PointF cP1;
    private PointF cP2;

    @Override
    public Object evaluate(float t, Object startValue, Object endValue) {
        return interpolate(t, (PointF) startValue, (PointF) endValue);
    }

    public BezierEvaluator(PointF pointF1, PointF pointF2) {
        this.cP1 = pointF1;
        this.cP2 = pointF2;
    }

    /**
     * 三阶bezier曲线
     *
     * @param t  曲线长度比例
     * @param s  起始点
     * @param e  终止点
     * @return t对应的点
     */
    public PointF interpolate(float t, PointF s, PointF e) {
        final float oneMinusT = 1 - t;
        PointF point = new PointF();
        // These are the cubic Bernstein weights. At t = 0.5 they are 0.125, 0.375, 0.375 and
        // 0.125, so x values 0, 100, 100 and 0 give 75.
        point.x = oneMinusT * oneMinusT * oneMinusT * (s.x)
                + 3 * oneMinusT * oneMinusT * t * (cP1.x)
                + 3 * oneMinusT * t * t * (cP2.x)
                + t * t * t * (e.x);

        point.y = oneMinusT * oneMinusT * oneMinusT * (s.y)
                + 3 * oneMinusT * oneMinusT * t * (cP1.y)
                + 3 * oneMinusT * t * t * (cP2.y)
                + t * t * t * (e.y);

        return point;
    }
}
