/*
 * Holds a rectangle's position and size as four mutable float values.
 */
package com.dratavia.abc.bean

data class ImageSize(var x: Float, var y: Float, var width: Float, var height: Float)
