/*
 * Declares a listener that receives four integer inset values: left, top, right and bottom.
 */
package com.dratavia.abc.nhome.views

interface OnInsetsChangedListener {
   fun onInsetsChanged(left: Int, top: Int, right: Int, bottom: Int)
}
