/*
 * Loads the native library "dratavia" when the object is first used and exposes one native
 * function that takes and returns a string.
 */
package com.dratavia.core

object NetSecret {

    init {
        System.loadLibrary("dratavia")
    }

    external fun stringFromJNI(ts: String): String

}
