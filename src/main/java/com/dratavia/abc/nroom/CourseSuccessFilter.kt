package com.dratavia.abc.nroom

import com.dratavia.abc.bean.Template
import io.reactivex.functions.Predicate

/**
 * Passes only templates whose code is 200.
 */
object CourseSuccessFilter : Predicate<Template> {
    /**
     * Any other code drops the template; nothing is thrown.
     */
    override fun test(template: Template): Boolean = template.code == 200
}
