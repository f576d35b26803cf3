/*
 * Toast shortcuts; the Fragment version does nothing while the fragment has no context.
 */
package com.dratavia.abc.extensions

import androidx.fragment.app.Fragment

fun Fragment.toast(msg: String) {
    context?.toast(msg)
}

fun toast(msg: String) {
    msg.toast()
}
