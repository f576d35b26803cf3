/*
 * Orders Size values by pixel area, smallest first.
 */
package com.dratavia.cameralibrary.size

import android.os.Build
import android.util.Size
import androidx.annotation.RequiresApi
import java.util.Comparator

// 按面积（宽 * 高）排序
class SizeComparator : Comparator<Size> {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun compare(lhs: Size, rhs: Size): Int {
        // Widening to Long keeps large areas from overflowing Int, and signum maps the difference
        // to -1, 0 or 1, so 1920x1080 against 1280x720 gives 1.
        return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
    }

}
