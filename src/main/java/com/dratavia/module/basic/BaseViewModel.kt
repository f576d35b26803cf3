/*
 * ViewModel base with a release hook that does nothing by default.
 */
package com.dratavia.module.basic

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {

    open fun release() {

    }
}
