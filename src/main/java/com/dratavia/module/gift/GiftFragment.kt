/*
 * Shows one unit from the activity-scoped GiftViewModel as a board of four or six lesson slots and
 * lets a dragged lesson be dropped onto its matching slot. Each slot view is found by name: a
 * "giftSix" or "giftFour" prefix plus the lesson's imageId, resolved through getIdentifier.
 * initView fills unitKey and isSixLayout, which getLessonRect and the snapshot file name read
 * later, so it must run first. setLessonDrawable hit-tests a screen point against the slots. On a
 * match it hands the caller a follow-up call that plays a sound, saves a JPEG snapshot of the
 * board to the cache and opens GiftFinishDialog with it.
 */
package com.dratavia.module.gift

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import com.dratavia.module.basic.extension.loadNormal
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GiftFragment : BaseFragment<BasicMarker, GiftViewModel>() {

    /**
     * Returns the on-screen bounds of a lesson's slot; for example, with isSixLayout true and
     * imageId 3 it looks up "giftSix3". If the view is gone or no such slot exists, the Rect stays
     * empty.
     */
    fun getLessonRect(imageId: Int?): Rect {
        val rect = Rect()
        view?.let {
            it
                .findViewById<ImageView>(
                    resources.getIdentifier(
                        "${if (isSixLayout) "giftSix" else "giftFour"}$imageId",
                        "id",
                        context?.packageName
                    )
                )?.getGlobalVisibleRect(rect)
        }

        return rect
    }

    /**
     * Built as "level_unit", so level 2, unit 5 gives "2_5" and a snapshot file "gift_2_5"; a
     * later snapshot of the same unit overwrites it.
     */
    private var unitKey = ""

    /**
     * Stays true until initView sees a unit whose lesson count is not 6.
     */
    private var isSixLayout = true

    /**
     * The layout follows the "isSix" argument, while the slot prefix in initView follows the
     * unit's lesson count.
     */
    override fun getLayoutId(): Int = if (arguments?.getBoolean("isSix") == true)
        R.layout.gift_fragment_six
    else R.layout.layout_fragment_four

    override fun initView() {
        // Nothing is drawn if giftData has no value yet; a missing "index" argument selects unit
        // 0.
        viewModel.giftData.value?.let { units ->
            units[arguments?.getInt("index") ?: 0]?.let { unit ->
                unitKey = "${unit.level}_${unit.unit}"

                // Exactly six lessons use the "giftSix" ids; any other count uses "giftFour".
                val pre = if (unit.lessons.size == 6) "giftSix" else "giftFour"
                isSixLayout = unit.lessons.size == 6
                // A finished unit shows every lesson image at once. Otherwise the unit is synced
                // first, and only lessons marked finished get their image.
                if (unit.finish) {
                    unit.lessons.forEach { lesson ->
                        view?.let { view ->
                            view.findViewById<ImageView>(
                                resources.getIdentifier(
                                    "$pre${lesson.imageId}",
                                    "id",
                                    context?.packageName
                                )
                            )?.let {
                                it.loadNormal(lesson.imageUrl)
                            }
                        }
                    }
                } else {
                    // The callback checks view again because it may run after the fragment's view
                    // has been destroyed.
                    viewModel.syncUnitFinish(unit) {
                        unit.lessons.forEach { lesson ->
                            if (lesson.finish) {
                                view?.let { view ->
                                    view.findViewById<ImageView>(
                                        resources.getIdentifier(
                                            "$pre${lesson.imageId}",
                                            "id",
                                            context?.packageName
                                        )
                                    )?.let {
                                        it.loadNormal(lesson.imageUrl)
                                    }
                                }
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * x and y are screen coordinates, matched against each slot's global visible rect. success
     * gets true plus a follow-up call only when the point lies on this lesson's own slot;
     * otherwise it gets false and a no-op.
     */
    fun setLessonDrawable(
        drawable: Drawable?,
        x: Float,
        y: Float,
        lessonVH: GiftActivity.GiftViewHolder?,
        success: (Boolean, nextCall: () -> Unit) -> Unit
    ) {
        val rect = Rect()
        (view?.findViewById<FrameLayout>(R.id.giftSixRoot) ?: view?.findViewById<FrameLayout>(R.id.giftFourRoot))?.let {
            it.children.forEach { lessonImg ->
                lessonImg.getGlobalVisibleRect(rect)
                if (rect.contains(x.toInt(), y.toInt())) {
                    // The prefix here comes from which root exists in the inflated layout, not
                    // from isSixLayout.
                    if (lessonImg.id == resources.getIdentifier(
                            "${if (view?.findViewById<FrameLayout>(R.id.giftFourRoot) == null) "giftSix" else "giftFour"}${lessonVH?.lesson?.imageId}",
                            "id",
                            context?.packageName
                        )
                    ) {
                        (lessonImg as ImageView).setImageDrawable(drawable)
                        lessonImg.loadNormal(lessonVH?.lesson?.imageUrl)
                        // The snapshot and dialog happen only if the caller invokes the follow-up
                        // call it receives.
                        success(true) {
                            launch {
                                // Play the finish sound, then snapshot the board and show it in a dialog
                                try {
                                    // Waits 500 ms before playing the sound and taking the
                                    // snapshot.
                                    delay(500)

                                    context?.sendLocalBroadcast(
                                        "com.dratavia.module.basic.sound",
                                        "type" to 2
                                    )

                                    val right =
                                        view?.findViewById<FrameLayout>(R.id.giftSixRoot)
                                            ?: view?.findViewById<FrameLayout>(R.id.giftFourRoot)


                                    if (right != null) {
                                        // Bitmap size matches the board root. RGB_565 has no
                                        // alpha, and a zero width or height makes createBitmap
                                        // throw, which the catch below absorbs.
                                        val bmp = Bitmap.createBitmap(
                                            0 + right.width,
                                            0 + right.height, Bitmap.Config.RGB_565
                                        )
                                        with(right) {
                                            this.draw(Canvas(bmp))
                                        }
                                        val f =
                                            File(
                                                StorageUtils.getCachePath(),
                                                "gift_$unitKey"
                                            )
                                        // use closes the stream even when compress fails; JPEG
                                        // quality is 80.
                                        FileOutputStream(f).use {
                                            bmp.compress(Bitmap.CompressFormat.JPEG, 80, it)
                                            it.flush()
                                        }
                                        // The bitmap is recycled once written, since only the file
                                        // path goes on to the dialog.
                                        bmp.recycle()
                                        GiftFinishDialog().withData(f.absolutePath)
                                            .showSafely(childFragmentManager)
                                    }
                                } catch (e: Throwable) {
                                    // Any failure in the delay, drawing or file writing is only
                                    // printed, and no dialog is shown.
                                    e.printStackTrace()
                                }
                            }
                        }
                        // Non-local return out of the inline forEach, so the success(false) call
                        // below is skipped.
                        return
                    }

                }
            }
        }
        // Reached when the view is gone, no slot contains the point, or the point hit a different
        // lesson's slot.
        success(false) {}
    }

    override fun createViewModel(): GiftViewModel = activityViewModel()

    /**
     * Scoping to the activity shares one GiftViewModel, and so one giftData, with the activity and
     * every GiftFragment in it.
     */
    fun activityViewModel(): GiftViewModel =
        ViewModelProvider(requireActivity()).get(GiftViewModel::class.java)
}
