/*
 * View helpers for backgrounds, visibility, Glide image loading, inflation, sizing, debounced
 * clicks, list item offsets and a loading overlay. netLoading is the most involved. On a
 * ViewGroup, it removes any earlier overlay found by tag, then builds a BasicLoadingView around
 * the given suspend block and adds it full-size. The visibility setters write the property only
 * when its value actually changes.
 */
package com.dratavia.module.basic.extension

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dratavia.module.basic.view.BasicLoadingView

/**
 * Radius is in pixels. Color.parseColor throws IllegalArgumentException for a string it cannot
 * read.
 */
fun View.roundBac(colorString: String, radius: Float = 100f) {
    background = GradientDrawable().also {
        it.cornerRadius = radius
        it.setColor(Color.parseColor(colorString))
    }
}

fun View.cornerBac(
    colorString: String,
    topLeft: Float,
    topRight: Float,
    bottomLeft: Float,
    bottomRight: Float
) {
    background = GradientDrawable().also {
        // GradientDrawable reads x/y radius pairs clockwise from the top-left, so bottom-right
        // comes before bottom-left in this array.
        it.cornerRadii =
            floatArrayOf(
                topLeft,
                topLeft,
                topRight,
                topRight,
                bottomRight,
                bottomRight,
                bottomLeft,
                bottomLeft
            )
        it.setColor(Color.parseColor(colorString))
    }
}

fun View.INVISIABLE() {
    if (visibility != View.INVISIBLE)
        visibility = View.INVISIBLE
}

fun View.VISIBLE() {
    if (visibility != View.VISIBLE)
        visibility = View.VISIBLE
}

fun View.GONE() {
    if (visibility != View.GONE)
        visibility = View.GONE
}

fun View.VISIBLE_OR_GONE(visibleOrGone: Boolean) {
    if (visibleOrGone) VISIBLE() else GONE()
}

fun View.VISIBLE_OR_NOT(visibleOrNot: Boolean) {
    if (visibleOrNot) VISIBLE() else INVISIABLE()
}


fun View.isVisible() = visibility == View.VISIBLE

@SuppressLint("CheckResult")
fun ImageView.loadCircle(url: String?, @DrawableRes placeholder: Int? = null) {
    // With a null or empty URL and a placeholder, pending Glide loads are cleared so they cannot
    // later overwrite the placeholder. With no placeholder, nothing happens.
    if (!url.isNullOrEmpty())
        with(Glide.with(this).setDefaultRequestOptions(RequestOptions.circleCropTransform()).load(url)) {
            if (placeholder != null) placeholder(placeholder)
            into(this@loadCircle)
        }
    else
        placeholder?.apply { Glide.with(this@loadCircle).clear(this@loadCircle); setImageResource(this) }
}

@SuppressLint("CheckResult")
fun ImageView.loadNormal(url: String?, @DrawableRes placeholder: Int? = null, crossFade: Boolean = false) {
    // A null or empty URL does nothing here, so the view keeps whatever image it already shows.
    if (!url.isNullOrEmpty())
        with(Glide.with(this).setDefaultRequestOptions(RequestOptions().also { options ->
            placeholder?.apply { options.placeholder(this) }
        }).load(url)) {
        if(crossFade) transition(DrawableTransitionOptions.withCrossFade())
        into(this@loadNormal)
    }
}

@SuppressLint("CheckResult")
fun ImageView.loadResourceCircle(resId: Int) {
    Glide.with(this).setDefaultRequestOptions(RequestOptions.circleCropTransform()).load(resId).into(this)
}

/**
 * attachToRoot is false, so the parent supplies layout params but the caller must add the view
 * itself.
 */
fun ViewGroup.inflateView(@LayoutRes layoutId: Int): View =
    LayoutInflater.from(context).inflate(layoutId, this, false)

fun View.removeFromParent() {
    // Any failure while detaching is swallowed.
    runCatching {
        (this.parent as? ViewGroup)?.removeView(this)
    }
}

@SuppressLint("ClickableViewAccessibility")
fun View.netLoading(
    errorCallback: ((throwable: Throwable) -> Unit)? = null,
    passThroughTouch: Boolean = false,
    backgroundColor: Int = Color.TRANSPARENT,
    retryEnabled: Boolean = true,
    cancelable: Boolean = false,
    stateEmpty: Boolean = false,
    loadingRes: Int = 0,
    net: suspend () -> Unit
) {
    // Only a ViewGroup can host the overlay; any other view throws BasicException.
    if (this is ViewGroup) {
        // Looks up an earlier overlay by the tag from BasicLoadingView.getLogTag() and removes it
        // before a new one is added.
        findViewWithTag<View>(BasicLoadingView.getLogTag())?.removeFromParent()
        with(BasicLoadingView(context, net, errorCallback, retryEnabled)) {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(backgroundColor)
            // An empty state shows no loading image, only the retry button after a failure.
            this.loadingRes = if (stateEmpty) -1 else loadingRes
            // A cancelable load ends, and its overlay goes, with a tap on the overlay.
            if (cancelable) setOnClickListener { removeFromParent() }
            // A clickable view consumes touches, so views underneath cannot be tapped. A
            // cancelable overlay becomes clickable through its listener even when passThroughTouch
            // is true.
            if (!passThroughTouch) {
                isClickable = true
                isFocusable = true
            }
            // It is added as the last child, so in a layout that stacks children it draws on top.
            this@netLoading.addView(this)
        }
    } else throw BasicException("use ViewGroup instead")
}

fun View.changeSize(width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
                    height: Int = ViewGroup.LayoutParams.MATCH_PARENT) {
    (layoutParams as ViewGroup.LayoutParams).also {
        if (width != -1) it.width = width
        if (height != -1) it.height = height
        // Assigning layoutParams again makes the view request a new layout; changing the fields
        // alone would not.
        layoutParams = it
    }
}

fun View.onClick(delayMillis: Long = 500L, click: (View) -> Unit) {
    setOnClickListener(DebouncedClickListener(delayMillis, click))
}

fun RecyclerView.itemDecoration(decoration: (Rect, Boolean, Boolean) -> Unit) {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val adapterPosition = parent.getChildAdapterPosition(view)
            // This is null when there is no adapter, so no item counts as last. With 5 items,
            // position 4 matches lastPosition and gets true.
            val lastPosition = parent.adapter?.itemCount?.minus(1)
            decoration(outRect, adapterPosition == 0, adapterPosition == lastPosition)
        }
    })
}
