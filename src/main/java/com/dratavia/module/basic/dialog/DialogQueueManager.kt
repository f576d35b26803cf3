/*
 * Queues BaseDialog instances for one activity and shows them one at a time by linking each to the
 * next through parentDialog. Only the first is shown directly; when it is destroyed,
 * removeCallback drops it from the list and BaseDialog.onDestroy shows its parentDialog, the new
 * first. Pausing unlinks the first dialog from its successor so nothing new appears while paused,
 * and resuming relinks it and shows the first dialog if none in the list is showing.
 */
package com.dratavia.module.basic.dialog

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference

class DialogQueueManager(activity: FragmentActivity) : LifecycleObserver {

    private val fragmentManagerRef = WeakReference<FragmentManager>(activity.supportFragmentManager)
    private val dialogs = ArrayList<BaseDialog<*>>()
    private val removeCallback: (BaseDialog<*>) -> Unit = {
        synchronized(this) {
            dialogs.remove(it)
        }
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (dialogs.isNotEmpty()) {
            // Restores the link to the successor that onPause removed.
            dialogs.first().parentDialog = dialogs.getOrNull(1)
            // dialog stays null until the fragment has created it, so a dialog not yet shown
            // counts as not showing.
            if (dialogs.all {it.dialog == null || it.dialog?.isShowing != true}) {
                dialogs.first().showSafely(fragmentManagerRef.get())
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        synchronized(this) {
            if (dialogs.isNotEmpty()) {
                dialogs.first().parentDialog = null
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        synchronized(this) {
            dialogs.clear()
        }
    }

    fun enqueue(dialog: BaseDialog<*>, tag: String? = null) {
        synchronized(this) {
            tag?.let { dialog.dialogTag = it }
            // A dialog without a tag is always accepted; a tagged one is dropped if any queued
            // dialog has the same tag.
            if (dialog.dialogTag == null || dialogs.map { it.dialogTag }.none { it == dialog.dialogTag }) {
                dialog.onDestroyCallback = removeCallback
                dialogs.takeIf { it.isNotEmpty() }?.also { it.last().parentDialog = dialog }
                dialogs.add(dialog)
                // Only the first dialog is shown here; later ones are shown by their predecessor's
                // onDestroy.
                if (dialogs.size==1) {
                    dialog.showSafely(fragmentManagerRef.get())
                }
            }
        }
    }
}
