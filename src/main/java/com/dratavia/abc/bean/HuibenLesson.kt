/*
 * Groups an optional type string, a mutable list of HuibenDetails, and one HuibenFurther.
 */
package com.dratavia.abc.bean

data class HuibenLesson(
        var type: String?,
        var picbook: MutableList<HuibenDetails>,
        var further: HuibenFurther
)
