/*
 * Declares one query that reports whether an implementing screen may be dismissed.
 */
package com.dratavia.module.login.fragment

interface Dismissible {
    fun isDismissible():Boolean
}
