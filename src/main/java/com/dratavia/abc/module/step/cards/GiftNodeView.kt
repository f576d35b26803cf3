/*
 * Shows a gift node as a box image or a looping animation and, on click, builds a dialog to view
 * or claim the gift. The node setter drives visibility, and cid is sent when claiming. The built
 * dialog goes to giftDialog, and viewing or a successful claim reports DIALOG_GIFT through
 * clickCallback.
 */
package com.dratavia.abc.module.step.cards

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.R
import com.dratavia.abc.module.step.StepApiClient
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodeGift
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.chinese
import kotlinx.coroutines.launch

class GiftNodeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

  /**
   * Called after viewing a used gift, or after a claim returns code 200.
   */
  private var clickCallback: ((LessonClick) -> Unit)? = null
  /**
   * Receives each built gift dialog; this view never shows the dialog itself.
   */
  var giftDialog: ((BaseDialog<*>) -> Unit)? = null

  var node: NodeGift? = null
    set(value) {
      field = value
      // The whole view is hidden when node is null or giftShow is false.
      VISIBLE_OR_GONE(value != null && value.giftShow)
      if (value != null) {
        (getChildAt(0) as ImageView).loadNormal(value.giftBoxImgURL)
        // Children follow init's add order: index 0 is the box image and index 1 the animation, so
        // a used gift shows the image and an unused one the animation.
        getChildAt(0).VISIBLE_OR_GONE(value.giftUsed)
        getChildAt(1).VISIBLE_OR_GONE(!value.giftUsed)
      }
    }
  /**
   * Course id passed to finishGiftCourse; set it before the view can be clicked.
   */
  var cid: String = ""

  init {
    gravity = Gravity.CENTER
    addView(ImageView(context).apply {
      // On pad the image fills this layout; otherwise it gets the fixed pt_35 by pt_38 size.
      layoutParams = if (AppSession.isPad()) {
        LayoutParams(MATCH_PARENT, MATCH_PARENT)
      } else
        LayoutParams(context.dimenInt(R.dimen.pt_35), context.dimenInt(R.dimen.pt_38))
    })
    addView(LottieAnimationView(context).apply {
      setAnimation("schedule/gift.json")
      repeatCount = LottieDrawable.INFINITE
      playAnimation()
    })
    setOnClickListener {
      // A locked gift only toasts giftMsg, if there is one, and opens no dialog.
      if (node != null && node!!.giftLocked) {
        node?.giftMsg?.let { it.toast() }
      } else {
        val dialog = DrataviaDialog.Builder<NodeGift>(R.layout.step_dialog_gift)
            .setInitView { data: NodeGift?, dialog: DrataviaDialog<*> ->
              dialog.view!!.findViewById<ImageView>(R.id.stepGiftIV).loadNormal(node?.giftImgURL)
              dialog.view!!.findViewById<TextView>(R.id.stepGiftBtn).text = if (node != null && node!!.giftUsed) "查看" else "领取"
              dialog.view!!.findViewById<TextView>(R.id.stepGiftBtn).setOnClickListener {
                if (node != null && node!!.giftUsed) {
                  clickCallback?.invoke(LessonClick(LessonClickType.DIALOG_GIFT, "", false))
                  dialog.dismiss()
                } else dialog.launch {
                  try {
                    val result = StepApiClient.api.finishGiftCourse(cid)
                    if (result.code == 200) {
                      clickCallback?.invoke(LessonClick(LessonClickType.DIALOG_GIFT, "", false))
                      dialog.dismiss()
                    } else result.msg?.let { context.toast(it) }
                  } catch (e: Throwable) {
                    // A thrown failure is printed and toasted, and the dialog stays open.
                    e.printStackTrace()
                    context.toast(e.chinese())
                  }
                }
              }
            }
            .setData(node!!)
            .setCancelable(true)
            .build()
        giftDialog?.invoke(dialog)
      }
    }
  }

  fun setClickCallback(callback: (LessonClick) -> Unit) {
    clickCallback = callback
  }
}
