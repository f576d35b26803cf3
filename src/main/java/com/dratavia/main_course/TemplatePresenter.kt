/*
 * Loads template info once. When AppSettings has no current template, it requests one on an IO
 * thread and stores the result there, printing the error on failure. The subscription is added to
 * the presenter's disposables.
 */
package com.dratavia.main_course

import com.dratavia.core.AppSettings
import com.dratavia.core.BasePresenter
import com.dratavia.core.Marker
import com.dratavia.abc.extensions.addTo
import io.reactivex.schedulers.Schedulers

class TemplatePresenter(view: CourseView) : BasePresenter<Marker>(view) {

    fun loadTemplate() {
        if (AppSettings.currentTemplate == null) {
            (AppSettings.api.getTemplateInfo("88")
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        AppSettings.currentTemplate = it
                    }, {
                        it.printStackTrace()
                    })).addTo(disposables)
        }
    }
}
