/*
 * Sets trimmed EditText text with the cursor at its end, and enlarges a view's touch area through
 * its parent's TouchDelegate.
 */
package com.dratavia.abc.extensions

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.EditText

fun EditText.setTextSelection(s: String) {
    setText(s.trim())
    setSelection(s.trim().length)
}



fun View.touchWide(expandPx: Int) {
    (parent as View).post {
        val rect = Rect()
        getHitRect(rect)  //获得目标View的hitRect，即点击区域
        //将其四个方向扩张一下
        rect.top -= expandPx
        rect.left -= expandPx
        rect.right += expandPx
        rect.bottom += expandPx
        //将扩张后的rect设置给当前目标的父容器
        (parent as View).touchDelegate = TouchDelegate(rect, this)
    }
}
