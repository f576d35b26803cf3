/*
 * Scales a bitmap to a fixed 120 by 120 thumbnail with filtering turned on.
 */
package com.dratavia.module.basic.extension

import android.graphics.Bitmap
import android.graphics.Matrix

fun Bitmap.createBitmapThumbnail(): Bitmap {
    val width = this.width
    val height = this.height
    val newWidth = 120f
    val newHeight = 120f

    // 计算缩放比例
    val scaleWidth = newWidth / width
    // Each axis is scaled on its own, so non-square input is stretched: a 240x60 bitmap gives
    // scales of 0.5 and 2.
    val scaleHeight = newHeight / height
    val matrix = Matrix()
    matrix.postScale(scaleWidth, scaleHeight)

    // 得到新的图片
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
