package com.dratavia.abc.bean.pojo

/**
 * A point given as fractions of the parent's width and height.
 */
class Pos(var x: Float = 0f, var y: Float = 0f)
