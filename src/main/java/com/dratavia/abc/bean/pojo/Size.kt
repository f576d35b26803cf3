package com.dratavia.abc.bean.pojo

/**
 * Unscaled size; callers multiply it by the blackboard scale.
 */
class Size(var width: Float, var height: Float)
