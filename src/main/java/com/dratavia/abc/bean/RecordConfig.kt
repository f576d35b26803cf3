/*
 * Wraps a single Int, android_fps_threshold, which has no default and must be supplied.
 */
package com.dratavia.abc.bean

data class RecordConfig(var android_fps_threshold: Int)
