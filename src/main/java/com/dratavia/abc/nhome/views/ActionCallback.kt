/*
 * Declares a one-method callback that takes no arguments and returns nothing.
 */
package com.dratavia.abc.nhome.views

interface ActionCallback {
    fun onAction()
}
