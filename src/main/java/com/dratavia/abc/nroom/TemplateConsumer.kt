/*
 * Stores each received template in AppSettings.currentTemplate, so the most recent emission
 * replaces earlier ones.
 */
package com.dratavia.abc.nroom

import com.dratavia.core.AppSettings
import com.dratavia.abc.bean.Template
import io.reactivex.functions.Consumer

object TemplateConsumer : Consumer<Template> {
    override fun accept(template: Template) {
        AppSettings.currentTemplate = template
    }
}
