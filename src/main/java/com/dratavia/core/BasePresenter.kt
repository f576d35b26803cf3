/*
 * Base presenter that holds a nullable view and a CompositeDisposable for subscriptions; onStop
 * disposes them all and drops the view, so view reads null afterwards.
 */
package com.dratavia.core

import io.reactivex.disposables.CompositeDisposable

    open class BasePresenter<T : Marker> constructor(presenterView: T?) :
        PlaybackCallback {
        private var presenterView = presenterView
        protected val view: T?
            get() = this.presenterView
        private val compositeDisposable = CompositeDisposable()
        protected val disposables: CompositeDisposable
            get() = this.compositeDisposable

        override fun onStart() {}

        override fun onStop() {
            // Once disposed, a CompositeDisposable also disposes anything added to it later, right
            // away.
            compositeDisposable.dispose()
            compositeDisposable.clear()
            presenterView = null
        }

        override fun onComplete() {}
    }
