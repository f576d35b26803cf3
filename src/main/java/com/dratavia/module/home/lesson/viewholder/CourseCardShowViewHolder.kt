/*
 * Binds a LessonCard into a show card whose title field counts down to the card's start time, with
 * the unit placed in a separate view. Each bind cancels the previous countdown job before it may
 * start a new one in the shared scope. A gap of more than a day is shown once in days. A shorter
 * one ticks every second and then calls needUpdate. Images, the background and the other texts are
 * set after the countdown logic.
 */
package com.dratavia.module.home.lesson.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * needUpdate is called once, when a countdown shorter than a day reaches its end, so the owner can
 * refresh the card. The countdown runs in scope, which the owner cancels when its screen goes.
 */
class CourseCardShowViewHolder(view: View, val needUpdate:()->Unit, private val scope: CoroutineScope) : BaseViewHolder<LessonCard>(view) {

    private val titleView: RoundTextView = view.findViewById(R.id.homeItemCardShowTitle)
    private val desView = view.findViewById<TextView>(R.id.homeItemCardShowDes)
    private val backgroundView: View = view.findViewById(R.id.homeItemCardShowBac)
    private val imageView: ImageView = view.findViewById(R.id.homeItemCardShowImage)
    private val smallImageView: ImageView = view.findViewById(R.id.homeItemCardShowSmallImage)
    private val nameView: TextView = view.findViewById(R.id.homeItemCardShowName)
    private val unitView = view.findViewById<TextView>(R.id.homeItemCardShowUnit)
    /**
     * 86400, so startTime and systemTime are treated as seconds.
     */
    private val secondsPerDay = 24 * 60 * 60
    /**
     * Kept so that a rebind of this recycled holder can stop the loop that is still writing the
     * old card's time into the same views.
     */
    private var countdownJob: Job? = null
    override fun bind(data: LessonCard) {

       try {
           countdownJob?.cancel()
           // If the start time is not later than the server time, no job runs and both texts are
           // cleared.
           if (data.startTime > data.systemTime) {
               // Shows days when far off, otherwise ticks down every second and asks for a refresh at the end
               countdownJob = scope.launch {
                   // The gap comes from the server's systemTime snapshot, not the device clock, so
                   // it is fixed at bind time.
                   val duration = data.startTime - data.systemTime
                   // For example, a gap of 90000 gives 90000 / 86400 = 1 and shows "1 天" once.
                   // Exactly 86400 is not greater, so it goes to the ticking branch and starts at
                   // 24 hours.
                   if (duration > secondsPerDay) {
                       titleView.text = (duration / secondsPerDay).toString()
                       unitView.text = "天"
                   } else {
                       // Each step shows the largest nonzero unit. For example, at time 3725 it
                       // shows 1 小时, at 3599 it shows 59 分钟, and at 59 it shows 59 秒. The last
                       // step shows 1 秒.
                       for (i in 0 until duration.toInt()) {
                           val time = duration - i
                           val hours = time / 3600
                           if (hours > 0) {
                               titleView.text = hours.toString()
                               unitView.text = "小时"
                           } else {
                               val minute = time % 3600 / 60
                               if (minute > 0) {
                                   titleView.text = minute.toString()
                                   unitView.text = "分钟"
                               } else {
                                   titleView.text = (time % 60).toString()
                                   unitView.text = "秒"
                               }
                           }
                           // The view writes in this coroutine assume that scope dispatches on the
                           // main thread.
                           delay(1000L)
                       }
                       // Reached only after the full loop; if the job is cancelled, delay throws
                       // and the refresh is never asked for.
                       needUpdate.invoke()
                   }
               }
           } else {
               titleView.text = ""
               unitView.text = ""
           }
       }catch (e:Throwable){
           e.printStackTrace()
       }

        imageView.loadCircle(data.imageUrl, R.drawable.home_image_holder_circle)
        smallImageView.loadNormal(data.smallImageUrl)
        // Unlike the sibling holders, this looks up the radius again on every bind.
        val radius = itemView.context.dimen(R.dimen.pt_25)
        backgroundView.roundBac("#ffffff", radius)
        desView.text = data.showTitle
        nameView.text = data.title
    }
}
