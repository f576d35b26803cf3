/*
 * Scales, shifts and fades ViewPager2 pages by their distance from the centre. The scale is 1 −
 * |position|, floored at minScale. Each page is moved horizontally toward the centre and given an
 * alpha in proportion to its scale, while pages more than one page away only get minAlpha. An
 * extra offset, pageTranslation times position, is subtracted and is negated for right-to-left
 * horizontal pagers.
 */
package com.dratavia.module.home.lesson.level

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * 对 [view] 做缩放、平移和透明度变换
 * 需要与`RecyclerView`配合使用
 */
class PageScaleTransform : ViewPager2.PageTransformer {

  private var minScale = 0f
  private var minAlpha = 0f
  private var pageTranslation = 0

  override fun transformPage(view: View, position: Float) {
    val pageWidth = view.width
    val pageHeight = view.height
    val absOffset = computeTranslationOffset(view, position)

    when {
      position < -1 -> { // [-Infinity,-1)
        view.alpha = minAlpha
      }
      position <= 1 -> { // [-1,1]
        // For position −0.5, width 400 and height 600: scale is 0.5, translate is 100 and
        // scaleDiff is 150, so translationX = 100 − 75 − offset.
        val oldScale = 1 - Math.abs(position)
        val scale = maxOf(minScale, oldScale)
        val scaleDiff = (1 - scale) * pageHeight / 2
        val translate = (1 - scale) * pageWidth / 2
        if (position < 0) {
          view.translationX = translate - scaleDiff / 2 - absOffset
        } else {
          view.translationX = -translate + scaleDiff / 2 - absOffset
        }
        view.scaleX = scale
        view.scaleY = scale
        // With minScale and minAlpha both 0, as initialised, alpha equals scale.
        view.alpha = minAlpha + (scale - minScale) / (1 - minScale) * (1 - minAlpha)
      }
      else -> { // (1,Infinity)
        view.alpha = minAlpha
      }
    }
  }

  //  计算平移的偏移量，RTL 时取反
  private fun computeTranslationOffset(page: View, position: Float): Float {
    val offset = pageTranslation * position
    val viewPager = findViewPager(page)
    if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
      // ViewPager2's non-public isRtl is read by reflection on every call. Vertical pagers skip
      // the check.
      val method = ViewPager2::class.java.getDeclaredMethod("isRtl")
      method.isAccessible = true
      val rtl = method.invoke(viewPager) as Boolean
      if (rtl) {
        return -offset
      }
    }
    return offset
  }

  //  查找ViewPager2
  private fun findViewPager(page: View): ViewPager2 {
    val parent = page.parent
    val parent2 = parent.parent
    // The page must sit directly in a RecyclerView whose parent is the ViewPager2, or this throws.
    if (parent is RecyclerView && parent2 is ViewPager2) {
      return parent2
    } else {
      throw IllegalStateException("Expected the page view to be managed by a ViewPager2 instance.")
    }
  }
}
