/*
 * An activity that finishes as soon as it is created, showing nothing.
 */
package com.dratavia.abc.singleactivity

import android.app.Activity
import android.os.Bundle

class EmptyActivity: Activity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

}
