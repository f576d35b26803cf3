/*
 * Turns taps on major course nodes into actions and provides two small UI helpers.
 * handleMajorNodClick branches on the node detail's type. Web-like types are forwarded to the
 * optional callback as ClickAction values. Locked types show a toast or a dialog, depending on
 * popUpType. Learned or learning lessons route straight to the step screen with the node's cid.
 * The HomeClickHelper object only forwards to the top-level extensions. The extensions reach a
 * tab's private text view by reflection and compute first and last flags for item offsets.
 */
package com.dratavia.module.home

import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.showNormalDialog
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.bean.MajorNod
import com.dratavia.module.home.lesson.homeToast

/**
 * The helpers below as HomeClickHelper.name(receiver, ...), the form the screens call them in.
 */
object HomeClickHelper {
    fun handleMajorNodClick(nod: MajorNod, callback: BasicActionCallback?, fragment: Fragment) =
        nod.handleMajorNodClick(callback, fragment)

    fun setTabTextAppearance(tab: TabLayout.Tab, textAppearance: Int) = tab.setTabTextAppearance(textAppearance)
}

fun TabLayout.Tab.setTabTextAppearance(textAppearance: Int) {
    // TabView keeps its label in a private field, so the field is looked up by name and made
    // accessible before it is read from this tab's view. If the field is ever renamed,
    // getDeclaredField throws at runtime.
    val f = TabLayout.TabView::class.java.getDeclaredField("textView")
    f.isAccessible = true
    val tv = f.get(view) as TextView
    // Uses the context-taking overload, which exists on every API level, unlike the
    // single-argument form.
    tv.setTextAppearance(view.context, textAppearance)
}

/**
 * The callback mutates outRect directly. Only the first and last flags are derived for it, so
 * per-position spacing beyond the ends cannot be expressed.
 */
fun RecyclerView.addOffsetDecoration(decoration: (outRect: Rect, isFirst: Boolean, isLast: Boolean) -> Unit) {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // A view being removed can report NO_POSITION (-1). It is then never first, and it
            // counts as last only when the adapter has zero items.
            val position = parent.getChildAdapterPosition(view)
            // With five items, the view at position 4 gives 4 + 1 == 5 and is marked last. A
            // single item is both first and last.
            val isLast = parent.adapter != null && (position + 1) == parent.adapter?.itemCount
            val isFirst = position == 0
            decoration(outRect, isFirst, isLast)
        }
    })
}

/**
 * Two separate when blocks test detail?.type, and their type sets do not overlap, so at most one
 * branch runs per click. A null detail or an unknown type does nothing.
 */
fun MajorNod.handleMajorNodClick(callback: BasicActionCallback?, fragment: Fragment) {
when (detail?.type) {
    "appointmentLesson" -> {
        // Appointment lessons open lessonAppointmentUrl as a web action. Landscape applies only
        // when landscape is exactly true, so a null value means portrait.
        callback?.handleClickAction(
            ClickAction(
                url = detail?.lessonAppointmentUrl,
                action = ActionType.WEB,
                isLandscape = detail?.landscape == true,
                cid = detail?.cid
            )
        )
    }
    "web" -> {
        callback?.handleClickAction(
            ClickAction(
                url = detail?.webUrl,
                action = ActionType.WEB,
                isLandscape = detail?.landscape == true,
                cid = detail?.cid
            )
        )
    }
    "video" -> callback?.handleClickAction(ClickAction(url = detail?.videoUrl, action = ActionType.VIDEO, isLandscape = true, cid = ""))
    "lockWeb" -> {
        // Locked web nodes only show the notice as a toast, and nothing at all when the notice is
        // null.
        detail?.notice?.also { homeToast(it) }
    }
    "lockLesson" -> {
        // popUpType picks the locked-lesson response, and a null or unrecognised value does
        // nothing.
        when(detail?.popUpType){
            "copywriter" -> {
                detail?.notice?.also { homeToast(it) }
            }
            "buy" -> {
                // The dialog is shown through the fragment's child fragment manager, which ties it
                // to that fragment's lifecycle.
                DrataviaDialog.Builder<Unit>(R.layout.home_dialog_course_time)
                    .setInitView { _, dialog ->
                        dialog.requireView().findViewById<ImageView>(R.id.homeDialogCourseClose).setOnClickListener { dialog.dismiss() }
                        val freeBtn = dialog.requireView().findViewById<RoundTextView>(R.id.homeDialogCourseTimeFree)
                        // The free button is visible only when activityUrl is non-empty, so its
                        // click handler only ever sends a URL that has content.
                        freeBtn.VISIBLE_OR_GONE(!detail?.activityUrl.isNullOrEmpty())
                        freeBtn.setOnClickListener {
                            callback?.handleClickAction(
                                ClickAction(
                                    url = detail?.activityUrl,
                                    action = ActionType.WEB,
                                    isLandscape = detail?.landscape == true,
                                    cid = detail?.cid
                                )
                            )
                            // Each button dismisses the dialog after forwarding the action, even
                            // when the callback is null.
                            dialog.dismiss()
                        }
                        dialog.requireView().findViewById<RoundTextView>(R.id.homeDialogCourseTimeBuy).setOnClickListener {
                            callback?.handleClickAction(
                                ClickAction(
                                    url = detail?.buyUrl,
                                    action = ActionType.WEB,
                                    isLandscape = detail?.landscape == true,
                                    cid = detail?.cid
                                )
                            )
                            dialog.dismiss()
                        }
                    }
                    .show(fragment.childFragmentManager)
            }
            "attendClass" -> {
                // The confirm dialog appears only when both the detail and the hosting activity
                // exist, so a detached fragment shows nothing.
                detail?.also { resource ->
                    fragment.activity?.also { ctx ->
                        ctx.showNormalDialog(
                            msg = resource.notice,
                            confirmTitle = "去学习",
                            title = "提示",
                            cancelTitle = "取消",
                            confirmCallback = {
                                try {
                                    // Routing failures are caught and shown as a toast instead of
                                    // propagating out of the confirm callback.
                                    fragment.requireActivity().startRouteActivity(
                                        name = "step/step",
                                        "cid" to resource.cid
                                    )
                                } catch (t: Throwable) {
                                    toast(t.chinese())
                                }
                            }
                        )
                    }
                }
            }
        }

    }
}
// Checked after the first block, this block covers lessons the user has started or finished. These
// go straight to the step screen, with no callback or dialog.
when (detail?.type) {
    "learnedLesson", "learningLesson" -> {
        try {
            fragment.requireActivity().startRouteActivity(
                name = "step/step",
                "cid" to detail!!.cid
            )
        } catch (t: Throwable) {
            // A missing activity or route error surfaces as a toast.
            toast(t.chinese())
        }
    }
    else -> {}
}
}
