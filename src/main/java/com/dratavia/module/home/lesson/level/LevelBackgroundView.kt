/*
 * Draws a full-size background that cross-fades between two per-page drawables as a pager scrolls.
 * setBackgrounds fills a map keyed by page index. It parses colours right away when the first
 * entry starts with "#", and otherwise loads images through Glide, whose listener stores each
 * result on the UI thread. onPageScrolled records the visible page, its neighbour in the scroll
 * direction and the offset, and onDraw paints the two with complementary alpha. The map is emptied
 * on detach, so the backgrounds must be set again after the view is reattached.
 */
package com.dratavia.module.home.lesson.level

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import kotlin.math.abs

class LevelBackgroundView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

  /**
   * An index with no entry, or a null entry, is skipped by onDraw. That happens when a colour
   * failed to parse or an image has not loaded.
   */
  private val drawables = HashMap<Int, Drawable?>()
  private var count = 0

  /**
   * -1 marks no page. Nothing is stored at -1, so nothing is drawn for it.
   */
  private var currentPosition = -1
  private var nextPosition = -1
  private var positionOffset: Float = 0F

  fun setBackgrounds(map: List<String?>, position: Int) {
    currentPosition = position
    count = map.size
    if (map.isNotEmpty()) {
      val e = map[0]
      // Only the first entry chooses the mode. If it is a colour string, every entry is parsed as
      // a colour, and an entry that fails to parse (null included) is left out of the map.
      if (e != null && e.startsWith("#")) {
        map.forEachIndexed { index, item ->
          try {
            drawables[index] = ColorDrawable(Color.parseColor(item))
          } catch (e: Throwable) {
          }
        }
        return
      }
    }
    // Results arrive through BackgroundLoadListener, not the future that submit returns. Memory
    // caching is skipped for these loads.
    map.forEachIndexed { index, item ->
      Glide.with(this).applyDefaultRequestOptions(RequestOptions()).asDrawable().skipMemoryCache(true).listener(BackgroundLoadListener(index, this)).load(item).submit()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    drawables.clear()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    drawables[currentPosition]?.apply {
      // At offset 0.25 the current page gets alpha 191 and the next page gets 63, so the two
      // together stay near 255.
      alpha = ((1 - positionOffset) * 255).toInt()
      setBounds(0, 0, measuredWidth, measuredHeight)
      draw(canvas)
    }
    drawables[nextPosition]?.apply {
      alpha = (positionOffset * 255).toInt()
      setBounds(0, 0, measuredWidth, measuredHeight)
      draw(canvas)
    }
  }

  fun onPageScrolled(position: Int, positionOffset: Float) {
    // The offset is clamped to [0,1] so both alpha values stay within 0..255.
    this@LevelBackgroundView.positionOffset = abs(positionOffset)
    if (this@LevelBackgroundView.positionOffset > 1F) {
      this@LevelBackgroundView.positionOffset = 1F
    }
    currentPosition = position
    // A positive offset fades toward the following page, and zero or negative toward the previous
    // one. A neighbour outside the list becomes -1. For example, with count 5, position 4 and
    // offset 0.3, the next page is 5, which becomes -1, so only page 4 draws.
    if (positionOffset > 0) {
      nextPosition = currentPosition + 1
      // The bound is the length of the list passed in, not the count of stored drawables.
      if (nextPosition > count - 1) {
        nextPosition = -1
      }
    } else {
      nextPosition = currentPosition - 1
      if (nextPosition < 0) {
        nextPosition = -1
      }
    }
    invalidate()
  }

  class BackgroundLoadListener(private val position: Int, private val view: LevelBackgroundView) : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
      // Posting runs the map write and the redraw on the view's UI thread, whichever thread Glide
      // calls back on.
      view.post {
        view.drawables[position] = resource
        // Only the current page triggers an immediate redraw; other pages appear on the next
        // scroll.
        if (position == view.currentPosition) {
          view.invalidate()
        }
      }
      // Returning false leaves Glide's normal target handling in place.
      return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
      // A failed load leaves that index absent, so that page shows no background.
      return false
    }
  }
}
