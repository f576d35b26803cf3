/*
 * Decides whether a configured pop-up may show again and builds the matching dialog from its
 * popUpType, using stored show times and the pop-up's own fields. Show times live in
 * PreferenceHelper under keys built from popupKey and, by default, the session's user id.
 * showPopUp first applies the "once" cycle check through readShowTime, then picks a branch: most
 * branches return a DrataviaDialog whose init callback calls saveShowStatus, wires close and
 * confirm clicks to dispatchClickTopage, and logs card events. Unmatched types fall through to the
 * caller's block.
 */
package com.dratavia.module.basic.extension

import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.downloadImage
import com.dratavia.abc.extensions.loadBitmap
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.taotaoToast
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.R
import com.dratavia.module.basic.bean.ClickTopage
import com.dratavia.module.basic.bean.PopUp
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.dialog.WelcomeDialogV3
import java.io.File
import kotlinx.android.synthetic.main.basic_dialog3_image.*
import kotlinx.android.synthetic.main.basic_dialog3_json.*
import kotlinx.android.synthetic.main.basic_dialog3_library.*
import kotlinx.android.synthetic.main.basic_dialog3_normal.*
import kotlinx.android.synthetic.main.basic_dialog3_referral.*
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 更新展示时间
 */
fun PopUp.saveShowStatus(withUserId: Boolean = true) {
    // The key is popupKey, an underscore, the user id or nothing, then "_t"; for popupKey "a" and
    // user "42" that is "a_42_t", and without the user id it is "a__t". The stored value is the
    // wall-clock time in milliseconds.
    PreferenceHelper.putLong(
        "${popupKey}_${if (withUserId) AppSession.getDrataviaId() else ""}_t",
        System.currentTimeMillis()
    )
}

/**
 * Must be called with the same withUserId flag that was used when saving, or it reads a different
 * key from the one that saveShowStatus wrote.
 */
fun PopUp.readShowTime(withUserId: Boolean) =
    PreferenceHelper.getLong("${popupKey}_${if (withUserId) AppSession.getDrataviaId() else ""}_t")

/**
 * 展示弹窗
 *
 * @param block 弹窗类型未匹配时执行block
 * @return 可能返回null 详见 [block] 和 [BaseDialog]实现
 */
suspend fun PopUp.showPopUp(block: (suspend () -> BaseDialog<*>?)? = null): BaseDialog<*>? {
    // 检查过了展示时间 + hide规则
    if (popupTimeType == "once" && popUpType != "newbieGuide") {
        // Only the welcome pop-up reads the key without a user id, which is the same
        // "${popupKey}__t" key that is handed to WelcomeDialogV3 further down.
        val saveTime = readShowTime(popUpType != "welcomePopup")
        val currentTime = System.currentTimeMillis()
        // A stored value of zero or less skips the cycle check, so the pop-up may show.
        if (saveTime > 0) {
            // The difference is in whole seconds and is compared with popUpTypeShowCycle in the
            // same unit: shown 10,000 ms ago gives a diff of 10, and with a cycle of 60 the
            // function returns null. With no cycle set, the limit is 0, so only a repeat within
            // the same second is blocked.
            val diff = (currentTime - saveTime) / 1000
            //现在距离上次展示的时间小于周期，不显示
            if (diff <= (popUpTypeShowCycle ?: 0L)) return null
        }
    }

    // Each branch below returns, so the code after this when runs only for a popUpType that no
    // branch names.
    when (popUpType) {
        "normal" -> {
            // If the image cannot be loaded as a bitmap, no dialog is built and the show time is
            // not saved.
            return picUrl.loadBitmap()?.let { bitmap ->
                DrataviaDialog.Builder<PopUp>(R.layout.basic_dialog3_normal)
                    .setInitView { popUp, dialog ->
                        popUp?.run { saveShowStatus() }

                        dialog.dialog3NormalBac.run {
                            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                                // Setting the ratio from the bitmap keeps the image's shape: a
                                // 600x800 bitmap gives "600:800", so the view's free dimension
                                // follows the other.
                                dimensionRatio = "${bitmap.width}:${bitmap.height}"
                            }
                            setImageBitmap(bitmap)
                        }

                        dialog.dialog3NormalClose.setOnClickListener {
                            dialog.dismiss()
                        }

                        // With no button text, the whole image is the click target; otherwise the
                        // confirm button is, and the image does nothing on click.
                        if (buttonCopywriter.isNullOrEmpty()) {
                            dialog.dialog3NormalConfirm.GONE()

                            dialog.dialog3NormalBac
                                .setOnClickListener {
                                    if (!adId.isNullOrEmpty()) {
                                        // The trace runs in a coroutine started on the dialog, so
                                        // the click goes on to navigate and dismiss without
                                        // waiting for it.
                                        dialog.launch {
                                            EventTracker.trace("card_click", adId, pageUrl)
                                        }
                                    }
                                    // If the dialog has no activity, navigation is skipped, but
                                    // the dialog is still dismissed.
                                    dialog.activity?.dispatchClickTopage(
                                        ClickTopage(
                                            toPage,
                                            pageUrl,
                                            landscape,
                                            ""
                                        )
                                    )
                                    dialog.dismiss()
                                }
                        } else {
                            dialog.dialog3NormalConfirm
                                .run {
                                    text = buttonCopywriter.toString()
                                    buttonColor?.let {
                                        // roundBac runs only when a button colour is set;
                                        // otherwise the button keeps the look from its layout.
                                        roundBac(it)
                                    }
                                    setOnClickListener {
                                        if (!adId.isNullOrEmpty()) {
                                            dialog.launch {
                                                EventTracker.trace("card_click", adId, pageUrl)
                                            }
                                        }
                                        dialog.activity?.dispatchClickTopage(
                                            ClickTopage(
                                                toPage,
                                                pageUrl,
                                                landscape,
                                                ""
                                            )
                                        )
                                        dialog.dismiss()
                                    }
                                }
                        }

                        // The show event is logged when the view is set up, not when the dialog is
                        // built.
                        if (!adId.isNullOrEmpty()) {
                            dialog.launch { EventTracker.trace("card_show", adId, pageUrl) }
                        }
                    }.setData(this).build()
            }
        }

        "toast" -> {
            // A toast is shown at once and null is returned, so the caller gets no dialog and no
            // show time is saved.
            popupText.taotaoToast(popupImg)
            return null
        }

        "textPopUp" -> {
            return text?.let {
                // Returns null when text is null; this branch does not call saveShowStatus itself.
                buildNormalDialog(it, "知道啦")
            }
        }

        "library" -> {
            return DrataviaDialog.Builder<PopUp>(R.layout.basic_dialog3_library)
                .setInitView { popUp, dialog ->
                    popUp?.run { saveShowStatus() }
                    dialog.dialog3LibraryBac.apply {
                        loadNormal(picUrl)
                    }

                    dialog.dialog3LibraryTitle.apply {
                        text = title
                    }

                    dialog.dialog3LibrarySubTitle.apply {
                        // position and position + specialTextLength must lie within subTitle,
                        // because SpannableString.setSpan rejects bounds outside the text.
                        text = SpannableString(subTitle).apply {
                            setSpan(
                                TextAppearanceSpan(
                                    dialog.context,
                                    R.style.DialogLibraryText
                                ),
                                position,
                                position + specialTextLength,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                        }
                    }

                    dialog.dialog3LibraryConfirm.setOnClickListener {
                        dialog.activity?.dispatchClickTopage(
                            ClickTopage(
                                toPage,
                                pageUrl,
                                landscape,
                                ""
                            )
                        )
                        dialog.dismiss()
                    }
                }.setData(this)
                .build()
        }

        "imgPopUp" -> {
            // A non-empty jsonUrl selects the animation dialog; picUrl is used only when jsonUrl
            // is null or empty.
            return if (!jsonUrl.isNullOrEmpty()) {
                jsonUrl.downloadImage()?.let {
                    try {
                        val json = File(it).readText()
                        // The parsed object is discarded; this only checks that the file holds a
                        // JSON object. A file that fails to parse or read lands in the catch
                        // block, and the branch returns null.
                        JSONObject(json)
                        DrataviaDialog.Builder<PopUp>(R.layout.basic_dialog3_json)
                            .setInitView { popUp, dialog ->
                                popUp?.run { saveShowStatus() }
                                dialog.dialog3JsonBac
                                    .apply {
                                        setAnimationFromJson(json, null)
                                    }

                                dialog.dialog3JsonClose
                                    .setOnClickListener {
                                        dialog.dismiss()
                                    }

                                dialog.dialog3JsonBac
                                    .setOnClickListener {
                                        if (!adId.isNullOrEmpty()) {
                                            dialog.launch {
                                                EventTracker.trace("card_click", adId, pageUrl)
                                            }
                                        }

                                        dialog.activity?.dispatchClickTopage(
                                            ClickTopage(
                                                toPage,
                                                pageUrl,
                                                landscape,
                                                ""
                                            )
                                        )

                                        dialog.dismiss()
                                    }

                                if (!adId.isNullOrEmpty()) {
                                    dialog.launch { EventTracker.trace("card_show", adId, pageUrl) }
                                }
                            }.setData(this).build()
                    } catch (e: Throwable) {
                        // Any failure while reading or building here yields null instead of a
                        // dialog.
                        e.printStackTrace()
                        null
                    }
                }
            } else {
                // Same layout logic as the "normal" branch, but the image itself is always the
                // click target and there is no confirm button.
                picUrl.loadBitmap()?.let { bitmap ->
                    DrataviaDialog.Builder<PopUp>(R.layout.basic_dialog3_image)
                        .setInitView { popUp, dialog ->
                            popUp?.run { saveShowStatus() }
                            dialog.dialog3ImageBac.apply {
                                layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                                    dimensionRatio = "${bitmap.width}:${bitmap.height}"
                                }
                                setImageBitmap(bitmap)
                            }
                            dialog.dialog3ImageClose
                                .setOnClickListener {
                                    dialog.dismiss()
                                }

                            dialog.dialog3ImageBac.setOnClickListener {
                                if (!adId.isNullOrEmpty()) {
                                    dialog.launch {
                                        EventTracker.trace("card_click", adId, pageUrl)
                                    }
                                }
                                dialog.activity?.dispatchClickTopage(
                                    ClickTopage(
                                        toPage,
                                        pageUrl,
                                        landscape,
                                        ""
                                    )
                                )

                                dialog.dismiss()
                            }

                            if (!adId.isNullOrEmpty()) {
                                dialog.launch { EventTracker.trace("card_show", adId, pageUrl) }
                            }
                        }.setData(this)
                        .build()
                }
            }
        }

        "freeLesson" -> {
            return DrataviaDialog.Builder<PopUp>(R.layout.basic_dialog3_referral)
                .setInitView { popUp, dialog ->
                    popUp?.run { saveShowStatus() }
                    dialog.dialog3ReferralClose.setOnClickListener {
                        dialog.dismiss()
                    }

                    dialog.dialog3ReferralConfirm
                        .setOnClickListener {
                            // The confirm click clears parentDialog before the dismiss below,
                            // while the close button dismisses with parentDialog left as it was.
                            dialog.parentDialog = null
                            dialog.activity?.dispatchClickTopage(
                                ClickTopage(
                                    toPage,
                                    pageUrl,
                                    landscape,
                                    ""
                                )
                            )
                            dialog.dismiss()
                        }
                }.setData(this).build()
        }

        "welcomePopup" -> {
            // The image is downloaded first; if that yields null, no welcome dialog is returned.
            return picUrl.downloadImage()?.let {
                // No show time is saved in this branch; only the key is passed on, and it matches
                // what readShowTime(false) reads for this pop-up.
                WelcomeDialogV3().withArguments(
                    "picUrl" to it,
                    "key" to "${popupKey}__t"
                )
            }
        }

        "openH5PopUp" -> {
            // The dialog uses an empty layout and dismisses itself as soon as its view is set up,
            // so it never stays on screen; it only records the show time and opens pageUrl.
            return DrataviaDialog.Builder<PopUp>(R.layout.basic_empty)
                .setInitView { popUp, dialog ->
                    popUp?.run {
                        saveShowStatus()
                        // If the dialog has no context, the page is not opened, but the show time
                        // is still saved and the dialog is dismissed.
                        dialog.context?.run { openWebActivity(pageUrl, landscape) }
                    }
                    dialog.dismiss()
                }
                .setData(this)
                .build()
        }
    }
    // Reached only for unmatched types; the caller's block decides the result, and with no block
    // the result is null.
    block?.let { return it() }
    return null
}

/**
 * Serialises any object with the Gson instance from AppSession.
 */
fun Any.toJsonString(): String = AppSession.getGson().toJson(this)
