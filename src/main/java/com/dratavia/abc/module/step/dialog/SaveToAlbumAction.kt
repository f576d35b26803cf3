/*
 * Invoking this object as a function only shows a save-confirmation toast.
 */
package com.dratavia.abc.module.step.dialog

import com.dratavia.abc.extensions.toast

internal object SaveToAlbumAction : () -> Unit {
    fun saveToAlbum() {
        "已保存至相册".toast()
    }

    override fun invoke() {
        saveToAlbum()
    }
}
