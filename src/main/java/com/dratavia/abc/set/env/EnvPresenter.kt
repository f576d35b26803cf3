/*
 * Presenter for an EnvView that adds nothing to what BasePresenter does.
 */
package com.dratavia.abc.set.env

import com.dratavia.core.BasePresenter

class EnvPresenter(c: EnvView?) : BasePresenter<EnvView>(c) {

}
