/*
 * MainInit binds to a FragmentActivity's lifecycle and runs the home screen's background duties.
 * On create it registers a local and a system broadcast receiver, shows the update dialog at most
 * once a day, makes logged-out users log in on tab 0, starts the eye-rest countdown and
 * initialises X5. On start it queues course downloads and on resume it refreshes the user, while
 * broadcasts route into the same countdown, download and music methods. countdownJob and
 * mediaPlayer are the shared state, and ON_DESTROY undoes the registrations, releases the player
 * and cancels the MainScope that every launched coroutine runs in.
 */
package com.dratavia.abc.nhome

import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.text.format.DateUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.GlobalBroadcast
import com.dratavia.abc.dialog.DownloadDialog
import com.dratavia.abc.extensions.notifyCheck
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.showDialog
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.getUpdateInfo
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.singleactivity.EyeshieldActivity
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.utils.SoundPlayer
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.tencent.smtt.sdk.QbSdk
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Constructing it is enough to wire it up, because init adds it as a lifecycle observer and the
 * lifecycle replays events up to its current state.
 */
class MainInit(val activity: FragmentActivity) : LifecycleObserver, CoroutineScope by MainScope() {
    /**
     * A second back press within this many milliseconds finishes the activity.
     */
    private val exitIntervalMillis = 3000L
    /**
     * Starts at 0, so the first press always gives currentTime - 0 >= 3000 and only shows the
     * toast.
     */
    private var lastBackPressTime: Long = 0L
    /**
     * Holds the single pending countdown, so stopCountdown can cancel it before a new one is
     * started.
     */
    private var countdownJob: Job? = null
    /**
     * Created on the first background-music start and reused after that.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val globalBroadcast = GlobalBroadcast()

    init {
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // In-app broadcasts arrive through LocalBroadcastManager and are dispatched by the when in
        // localReceiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(localReceiver, IntentFilter().apply {
            listOf("com.dratavia.abc.huawei.experience", "com.dratavia.abc.huawei.eye", "com.dratavia.abc.huawei.eye.cancle", "com.dratavia.abc.huawei.cocos.duration", "com.dratavia.abc.huawei.download.cid", "com.dratavia.abc.huawei.bacmusic.start", "com.dratavia.abc.huawei.bacmusic.pause", "com.dratavia.abc.huawei.download.clear", "com.dratavia.module.basic.fm.pause", "com.dratavia.module.basic.update.user", "com.dratavia.module.basic.sound").forEach {
                addAction(it)
            }
        })
        // Headset, connectivity, system-dialog and download broadcasts go to GlobalBroadcast
        // instead.
        toggleGlobalReceiver(true)

        launch {
            // The update check waits one second after creation.
            delay(DateUtils.SECOND_IN_MILLIS)
            val lastShowUpdateTime = PreferenceHelper.getLong("last_show_update_time")
            AppSettings.currentTemplate?.getUpdateInfo()?.let { updateInfo ->
                // 上次提示不到一天、!isDebug() 且非强制更新时不弹窗
                if (updateInfo.needToUpdate && !(lastShowUpdateTime != 0L && System.currentTimeMillis() - lastShowUpdateTime <= 86400000 && !AppSession.isDebug() && AppSettings.currentTemplate?.force_update != 1)) {
                    AppSettings.currentTemplate?.getUpdateInfo()?.let {
                        // The activity may have begun finishing during the delay, and then the
                        // dialog is skipped.
                        if (!activity.isFinishing) {
                            DownloadDialog().attachData(it).showInManager(activity.supportFragmentManager)
                            // The timestamp is saved only when the dialog is actually shown, so
                            // the one-day window counts from the last display.
                            PreferenceHelper.putLong("last_show_update_time", System.currentTimeMillis())
                        }
                    }
                }
            }
        }
        // This observer is tied to the activity, so it stops when the activity is destroyed.
        BasicState.currentIndex.observe(activity, Observer {
            if (AppSession.isLogin().not() && it == 0) {
                // The trailing lambda is empty, so nothing extra runs after login.
                activity.openLogin(checkCourseAuth = true) {

                }
            }
        })
        startCountdown()
        activity.notifyCheck()
        // X5 is initialised only when its core is not yet ready.
        if(!QbSdk.isTbsCoreInited()){
            QbSdk.initX5Environment(activity,null)
        }

    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        activity.lifecycle.removeObserver(this)
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(localReceiver)
        toggleGlobalReceiver(false)
        // The player exists only if background music was ever started.
        mediaPlayer?.release()
        // Cancelling the MainScope stops the pending countdown, the update check and any download
        // fetch still waiting.
        runCatching {
            cancel()
        }
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    fun onStart() {
        // Debug builds never auto-download, and every ON_START schedules a new fetch with an empty
        // cid.
        if (!AppSession.isDebug()) {
            downloadCids()
        }
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // The user is refreshed on each resume, but only when logged in.
        if (AppSession.isLogin()) {
            checkUpdate()
        }
    }

    private fun toggleGlobalReceiver(enable: Boolean) {
        if (enable) {
            // RECEIVER_NOT_EXPORTED lets only system broadcasts and this app's own broadcasts
            // reach GlobalBroadcast.
            activity.registerReceiver(
                globalBroadcast, IntentFilter().apply {
                    addAction(Intent.ACTION_HEADSET_PLUG)
                    addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    addAction("com.dratavia.abc.huawei.download.pause")
                    addAction("com.dratavia.abc.huawei.download.resume")
                    addAction("com.dratavia.abc.huawei.download.clear")
                    addAction("com.dratavia.abc.huawei.cocos.duration")
                    addAction("com.dratavia.abc.huawei.download.cid")
                    addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                    addAction("com.dratavia.module.basic.iam.incocos")
                    addAction("com.dratavia.module.basic.cocos.resume")
                }, null, null, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            // Unregistering a receiver that is not registered throws, so the call is wrapped.
            runCatching {
                activity.unregisterReceiver(globalBroadcast)
            }
        }
    }

    private fun handleExitPress() {
        val currentTime = System.currentTimeMillis()
        // Example: a press at 10,000 then at 12,000 gives 2,000 < 3,000 and finishes, while a
        // press at 14,000 gives 4,000, shows the toast and resets the time.
        if (currentTime - lastBackPressTime >= exitIntervalMillis) {
            activity.toast("再按一次退出")
            lastBackPressTime = currentTime
        } else {
            activity.finish()
        }
    }

    /**
     * The activity must forward its back presses here, because nothing else calls handleExitPress.
     */
    fun onBackPressed() {
        handleExitPress()
    }

    private fun startCountdown() {
        // eyeTime indexes eyeTimeValues and 0 disables the timer, and no countdown starts while
        // EyeshieldActivity is in front.
        if (AppSettings.eyeTime > 0 && CatonMonitor.activityName != "EyeshieldActivity") {
            Logger.i("开始倒计时 ${AppSettings.eyeTime}")
            // Any running countdown is cancelled first, so restarts never stack.
            stopCountdown()
            countdownJob = launch {
                // The value is in minutes, so 20 becomes 20 * 60 * 1000 = 1,200,000 ms.
                delay(AppSettings.eyeTimeValues[AppSettings.eyeTime].toLong() * 60 * 1000)
                launchEyeshield()
            }
        }
    }

    private fun launchEyeshield() {
        val activityName = CatonMonitor.activityName
        // For foreground activities listed in activityNames, only subtitleEnabled is set and no
        // eyeshield screen opens.
        if (AppSettings.activityNames.contains(activityName)) {
            AppSettings.subtitleEnabled = true
        } else {
            val intent = Intent(activity, EyeshieldActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private fun stopCountdown() {
        runCatching {
            countdownJob?.cancel()
        }
    }

    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast with a null intent or action is ignored.
            val action = intent?.action ?: return
            when (action) {
                "com.dratavia.abc.huawei.experience" -> {
                    // Without a cid extra no dialog appears, and confirming the dialog opens the
                    // step/step route with that cid.
                    intent.getStringExtra("cid")?.let {
                        activity.showDialog("您已参加过该活动啦，是否重新上体验营？", "去学习", null, "取消") {
                            activity.startRouteActivity("step/step", "cid" to it)
                        }
                    }

                }
                "com.dratavia.abc.huawei.bacmusic.start" -> {
                    startBacMusic()
                }
                "com.dratavia.abc.huawei.bacmusic.pause" -> {
                    pauseBacMusic()
                }
                // 重新下载课程
                "com.dratavia.abc.huawei.download.cid" -> {
                    // A missing cid becomes "", which downloadCids treats as a full refresh.
                    downloadCids(intent.getStringExtra("cid") ?: "")
                }
                "com.dratavia.abc.huawei.download.clear" -> {
                    DownloadManager.getInstance().stopAll()
                }
                "com.dratavia.module.basic.update.user" -> {
                    checkUpdate()
                }
                // 课程完成：学习时长超过护眼时间则启动护眼页，否则重新计时
                "com.dratavia.abc.huawei.cocos.duration" -> {
                    val duration = intent.getStringExtra("duration")
                    Logger.i("cocos学习完成总耗时：$duration")
                    // The duration extra must be present and hold a whole number of milliseconds
                    // as a string.
                    if (duration!!.isNotEmpty()) {
                        // Integer division drops the remainder, so 125,000 ms becomes 2 minutes.
                        val seconds = (duration.toLong() / 1000 / 60)
                        if (AppSettings.eyeTime > 0 && CatonMonitor.activityName != "EyeshieldActivity") {
                            stopCountdown()
                            // Example: with a 20-minute setting, 25 minutes opens the eyeshield
                            // now, while 15 restarts a full 20-minute countdown rather than the
                            // remaining 5.
                            if (seconds > AppSettings.eyeTimeValues[AppSettings.eyeTime].toLong()) {
                                launchEyeshield()
                            } else {
                                startCountdown()
                            }
                        }
                    }
                }
                // 启动定时器
                "com.dratavia.abc.huawei.eye" -> {
                    startCountdown()
                }
                //取消定时器
                "com.dratavia.abc.huawei.eye.cancle" -> {
                    Logger.i("取消倒计时")
                    stopCountdown()
                }
                "com.dratavia.module.basic.sound"->{
                    // Types 0, 1 and 2 choose a sound, and any other value, including a missing
                    // extra, plays nothing.
                    val type=intent.getIntExtra("type",-1)
                    val soundId = when(type){
                        0->SoundPlayer.noAttachSoundId
                        1->SoundPlayer.attachSoundId
                        2->SoundPlayer.giftMergedSoundId
                        else->null
                    }
                    soundId?.let { SoundPlayer.playSound(it) }
                }
            }
        }
    }

    /**
     * With the default empty cid the general lesson list is fetched, and with a cid the request is
     * for that course.
     */
    fun downloadCids(cid: String = "") {
        if (AppSession.isLogin()) {
            launch {
                runCatching {
                    // Each fetch waits five seconds before calling the API, inside the scope that
                    // onDestroy cancels.
                    delay(5000)
                    val picturebooks = AppSettings.api.getLessonVideoList(cid = cid, length = 3)
                    if (picturebooks.code == 200 && picturebooks.lessons.isNotEmpty()) {
                        // Only a full refresh stores the cid list as JSON under download_cids and
                        // stops all current downloads before queueing the new ones.
                        if (cid.isEmpty()) {
                            val cids = picturebooks.lessons.map { it.cid }
                            PreferenceHelper.putString("download_cids", AppSession.getGson().toJson(cids))
                            DownloadManager.getInstance().stopAll()
                        }
                        // Lessons are deduplicated by cid first, so the cid list and the URL list
                        // stay aligned index by index.
                        picturebooks.lessons.distinctBy { it.cid }.let {
                            DownloadManager.getInstance().downloadList(it.map {
                                it.cid
                            }.toMutableList(), it.map { it.videoListUrl }.toMutableList(), File(StorageUtils.getCoursePath()).absolutePath ?: "")
                        }
                    }
                }.onFailure { it.printStackTrace() }
            }
        }
    }

    private fun startBacMusic() {
        if (AppSettings.musicEnabled) {
            runCatching {
                // The player is built, looped and prepared only once, and later starts resume the
                // same instance.
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer()
                    val afd = activity.assets.openFd("bac_music.mp3")
                    mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The asset descriptor is closed once setDataSource has taken it.
                    afd.close()
                    mediaPlayer?.isLooping = true
                    mediaPlayer?.prepare()
                }
                mediaPlayer?.start()
            }.onFailure { it.printStackTrace() }
        }
    }

    private fun pauseBacMusic() {
        // Pausing is skipped when music is disabled, which also means a player that is already
        // playing keeps playing.
        if (AppSettings.musicEnabled) {
            runCatching {
                mediaPlayer?.pause()
            }.onFailure { it.printStackTrace() }
        }
    }

    /**
     * The refresh runs on the main scope, and errors are printed and swallowed.
     */
    fun checkUpdate() {
        launch {
            runCatching {
                EventTracker.refreshUser()
            }.onFailure { it.printStackTrace() }
        }
    }

}
