/*
 * Shows queued dialogs one at a time for a weakly held lifecycle owner, using a singly linked list
 * of DialogEntry nodes whose head is the current dialog. enqueue appends an entry unless its tag
 * is already queued, registers the shared dismiss callback and tries to show the head. On
 * dismissal the callback advances head and, after a one-second pause for dismissable entries,
 * shows the new head if the owner is at least resumed. View dialogs are attached to the owner's
 * root view; other hosts go through the owner's fragment manager.
 */
package com.dratavia.module.basic.dialog

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.dratavia.module.basic.extension.removeFromParent
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DialogManager(lf: LifecycleOwner): LifecycleObserver {

    private val ownerRef = WeakReference<LifecycleOwner>(lf)
    private var head: DialogEntry? = null
    /**
     * The lock covers only the head advance; head is read again inside the coroutine, so an
     * enqueue or destroy during the delay changes what is shown.
     */
    private val dismissCallback: ()->Unit = {
        synchronized(this) {
            val flag = head?.isDismissable() ?: true
            head = head?.next
            MainScope().launch {
                if (flag) {
                    delay(1000)
                }
                if (head != null) {
                    ownerRef.get()?.takeIf {it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)}?.let {
                        head?.showFor(it)
                    }
                }
            }
        }

    }

    init {
        lf.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Re-shows a head whose dialog exists but is not showing, whatever its shown flag says.
        this.head?.takeIf { it.dialog != null && !it.dialog!!.isShowing() }?.also {
            it.showFor(ownerRef.get())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        synchronized(this) {
            if (head != null) {
                head?.dialog?.isShowing()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        ownerRef.get()?.lifecycle?.removeObserver(this)
        synchronized(this) {
            // Clearing head drops every queued entry at once, since entries are reachable only
            // through it.
            this.head = null
        }
    }

    fun enqueue(dialog: DialogHost, tag: String? = null, dismissable: Boolean = true) {
        synchronized(this) {
            var cur = this.head
            // a dialog with the same tag is already queued
            if (cur != null) {
                // Tags are compared with !=, so null matches null: while any untagged entry is
                // queued, another untagged dialog is dropped; for example, a queue holding tags
                // null and "a" rejects both null and "a" but accepts "b".
                while (cur != null && (cur.tag != tag)) {
                    cur = cur.next
                }
                if (cur != null)  {
                    return
                }
            }
            this.head?.also {
                val tt = DialogEntry()
                tt.tag = tag
                tt.dialog = dialog
                tt.setDismissable(dismissable)
                dialog.setDismissCallback(dismissCallback)

                // Walks to the tail so dialogs show in enqueue order.
                cur = it
                while (cur?.next != null) {
                    cur = cur?.next
                }
                cur?.next = tt
            } ?: run {
                this.head = DialogEntry().also {
                    it.tag = tag
                    it.dialog = dialog
                    it.setDismissable(dismissable)
                    dialog.setDismissCallback(dismissCallback)
                }
            }

            // Does nothing when the head is already active, so a newly appended entry waits for
            // the dismiss callback.
            showHead()
        }
    }

    private fun showHead() {
        // An entry counts as active once shown is set, even after its dialog closes, so showHead
        // never shows the same head twice; onResume is what re-shows it.
        this.head?.takeIf{!it.isActive()}?.also { entry ->
            ownerRef.get()?.takeIf { it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }?.also {
                entry.shown = true
                entry.showFor(ownerRef.get())
            }
        }
    }

    companion object {
        interface DialogHost {
            fun isShowing(): Boolean
            fun show(fragmentManager: FragmentManager)
            fun setDismissCallback(callback: () -> Unit)
        }

        class DialogEntry {
            var tag: String? = null
            var dialog: DialogHost? = null
            private var dismissable = true
            var shown = false
            fun isDismissable(): Boolean {
                return dismissable
            }

            fun setDismissable(value: Boolean) {
                this.dismissable = value
            }

            fun isActive(): Boolean {
                return shown || (dialog?.isShowing() ?: false)
            }

            var next: DialogEntry? = null

            fun showFor(owner: LifecycleOwner?) {
                shown = true
                // A View dialog is removed from any current parent and added at full size to the
                // activity's decor root view or the fragment's view; any other owner type, or a
                // null owner, leaves it detached.
                dialog.takeIf { it is View }?.also {vw ->
                    if ((vw as View).parent != null) {
                        vw.removeFromParent()
                    }
                    when (owner) {
                        is FragmentActivity -> {
                            owner.window?.decorView?.rootView
                        }
                        is Fragment -> {
                            owner.view
                        }
                        else -> {
                            null
                        }
                    }.takeIf { it is ViewGroup }?.also {vg->
                        (vg as ViewGroup).addView(vw, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    }
                }?:kotlin.run {//when dialog is DialogFragment
                   // Other dialogs go to the activity's supportFragmentManager or the fragment's
                   // childFragmentManager; with any other owner show is never called.
                   when (owner) {
                        is FragmentActivity -> {
                            owner.supportFragmentManager
                        }
                        is Fragment -> {
                            owner.childFragmentManager
                        }
                        else -> {
                            null
                        }
                    }?.also { dialog?.show(it) }
                }
            }
        }
    }
}
