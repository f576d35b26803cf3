/*
 * Runs a music screen: a song list, a spinning cover, lyric text, level selection and a
 * media-style notification with previous, play and next buttons. State lives in the view model's
 * LiveData. currentSong drives playSong, which builds a new IjkMediaPlayer, and loadingState acts
 * as the play/pause switch, whose observer starts or pauses the player, the animations and the
 * notification. initView wires views and observers. onResume starts a one-second polling loop for
 * progress and lyrics. onDestroyView tears down the receiver, the player and the
 * forever-observers. Notification buttons send broadcasts that the receiver turns into clicks on
 * the matching on-screen views, so both paths run the same handlers.
 */
package com.dratavia.abc.module.music

import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.annotation.BindPath
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.downloadOnly
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.print
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicViewCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.abc.module.music.bean.Song
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@BindPath(name = "music/fm")
class FMFragment : BaseFragment<BasicViewCallback, FMViewModel>(), Observer<Song> {
    /**
     * Unchecked cast of the base viewModel. Every call here asks for FMViewModel, which matches
     * createViewModel; asking for any other type would throw ClassCastException at the call site.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : BaseViewModel> viewModel(): T = viewModel as T

    /**
     * A getter, so parentActivity is read again on each access and may be null; every use goes
     * through a safe call.
     */
    private val attachBasicViewCallback get() = parentActivity

    /**
     * The first callback handles a tap on an item: when play is false it clears isPlaying on the
     * current song, then posts the tapped song, which reaches onChanged and restarts playback. The
     * second handles a like toggle: it calls toggleCollect directly when logged in, otherwise it
     * opens login and retries only if the login result is true.
     */
    private val adapter = FMAdapter({ data, play ->
        if (!play)
            viewModel<FMViewModel>().currentSong.value?.isPlaying = false
        viewModel<FMViewModel>().currentSong.postValue(data)
    }, { data, isLike, position ->
        if (AppSession.isLogin())
            viewModel<FMViewModel>().toggleCollect(data, isLike, position)
        else
            activity?.let { host ->
                host.openLogin(false) {
                    if (it) {
                        viewModel<FMViewModel>().toggleCollect(data, isLike, position)
                    }
                }
            }
    })
    /**
     * Polling loop started in onResume; it is cancelled in onPause and before each restart, so at
     * most one loop runs.
     */
    private var playbackJob: Job? = null

    /**
     * Replaced for every song by preparePlayer, which releases the previous instance first.
     */
    private var player: IjkMediaPlayer? = null
    /**
     * Spins 0 to 359 degrees every 10 seconds, about 36 degrees per second at a constant rate, and
     * restarts forever. Each frame looks the cover up through view?, so frames that arrive after
     * the view is gone do nothing.
     */
    private val coverAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 359f).apply {
        duration = 10_000L
        repeatMode = ValueAnimator.RESTART
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            view?.findViewById<ImageView>(R.id.fmCover)?.let { cover ->
                cover.rotation = (it.animatedValue as Float)
            }
        }
    }

    /**
     * Token captured when the fragment is constructed, compared against each token emission to
     * detect a change of account.
     */
    private var currentPath = AppSession.getActiveToken()
    /**
     * A logout posts false to loadingState, which pauses playback through playingObserver. The
     * list is rebuilt only when it has already loaded and the token differs from currentPath, so a
     * repeat of the same token returns early.
     */
    private val pathObserver = Observer<String> {
        if (!AppSession.isLogin()) {
            viewModel<FMViewModel>().loadingState.postValue(false)
        }
        viewModel<FMViewModel>().lists.value?.let {
            if (currentPath == AppSession.getActiveToken()) return@let
            currentPath = AppSession.getActiveToken()
            adapter.reset()
            viewModel<FMViewModel>().refreshFmList()
        }
    }

    /**
     * Play/pause switch fed by loadingState. On true, the player, animations and cover spin start
     * only when the host reports a network. On false, everything pauses regardless of network. In
     * both cases the notification is refreshed afterwards.
     */
    private val playingObserver = Observer<Boolean> {
        if (it) {
            //播放
            if (attachBasicViewCallback?.isNetworkAvailable() == true) {
                player?.start()
                requireView().findViewById<LottieAnimationView>(R.id.fmTaotao)?.playAnimation()
                // The animation file is swapped before playAnimation, so fmPlay shows the play or
                // pause animation that matches the new state.
                requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.setAnimation("fm_play.json")
                requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.playAnimation()
                // Resuming keeps the current cover angle; start would begin again from 0 degrees.
                if (coverAnimator.isPaused) {
                    coverAnimator.resume()
                } else
                    coverAnimator.start()
            }

        } else {
            //暂停
            player?.pause()
            requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.setAnimation("fm_pause.json")
            requireView().findViewById<LottieAnimationView>(R.id.fmTaotao)?.pauseAnimation()
            requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.playAnimation()
            coverAnimator.pause()
        }
        // The strategy passed here decides the notification's button icon and its clear flags in
        // updateNotification.
        viewModel<FMViewModel>().currentSong.getValue()?.apply {
            updateNotification(if (it) ACTION_PLAY else ACTION_PAUSE, this)
        }
    }

    /**
     * selectedIndex always takes the chosen level, but levelPosition takes it only when it is
     * below the number of level configs. For example, with 3 configs, level 5 sets selectedIndex 5
     * and levelPosition 0.
     */
    private val levelSelectCallback = { level: Int ->
        viewModel<FMViewModel>().selectedIndex.postValue(level)
        val size = BasicState.majorResources.value?.songPage?.levelConfigs?.size ?: 0
        if (level < size)
            viewModel<FMViewModel>().levelPosition.postValue(level)
        else
            viewModel<FMViewModel>().levelPosition.postValue(0)
    }
    /**
     * Maps notification broadcasts onto clicks of the on-screen views, so the same onClick
     * handlers run. ACTION_PAUSE is not handled here. requireView throws if the view is gone, and
     * the receiver is unregistered in onDestroyView.
     */
    private val notifyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_PLAY -> requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.performClick()
                ACTION_NEXT -> requireView().findViewById<ImageView>(R.id.fmNext)?.performClick()
                ACTION_LAST -> requireView().findViewById<ImageView>(R.id.fmLast)?.performClick()
            }
        }

    }

    /**
     * ViewModelProvider(this) scopes the view model to this fragment rather than to its activity.
     */
    override fun createViewModel(): FMViewModel = ViewModelProvider(this).get(FMViewModel::class.java)
    override fun initView() {
        // onDestroyView recycles the bitmap, so a recreated view needs a fresh 200x200 RGB_565
        // canvas for the notification's large icon.
        if (bitmap.isRecycled) bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565)
        // Must run before any updateNotification call: until it does, notificationManager is null
        // and notify calls are skipped.
        setupNotifications()
        requireView().findViewById<RecyclerView>(R.id.fmList)?.adapter = adapter
        // Dialog arguments are the number of level groups, the current selectedIndex, the button's
        // top, and the gap between the button's right edge and the fragment's right edge (screen
        // width if there is no view). For example, a width of 1080 and a right edge of 1000 give r
        // = 80.
        requireView().findViewById<RoundTextView>(R.id.fmLevel)?.onClick {
            FmLevelDialog()
                .setLevelChangeListener(levelSelectCallback)
                .withArguments(
                    "count" to (viewModel<FMViewModel>().lists.value?.size ?: 0),
                    "level" to (viewModel<FMViewModel>().selectedIndex.value ?: 0),
                    "t" to it.top,
                    "r" to ((view?.width ?: (resources.displayMetrics.widthPixels)) - it.right)
                )
                .showSafely(this.childFragmentManager)
        }

        // Any list emission, even an empty one, reveals the level, cover and player groups.
        viewModel<FMViewModel>().lists.observe(this) {
            requireView().findViewById<Group>(R.id.fmLevelGroup)?.VISIBLE()
            requireView().findViewById<Group>(R.id.fmCoverGroup)?.VISIBLE()
            requireView().findViewById<Group>(R.id.fmPlayer)?.VISIBLE()
        }

        // Looks for the config whose level equals the position and applies its tab image and two
        // backgrounds. When none matches, nothing changes.
        viewModel<FMViewModel>().levelPosition.observe(this) { level ->
            BasicState.majorResources.value?.songPage?.levelConfigs?.firstOrNull { cfg ->
                cfg.level == level
            }?.also { cfg ->
                attachBasicViewCallback?.onCurrentUrl(cfg.tabImage)
                requireView().findViewById<ImageView>(R.id.fmBac1)?.loadNormal(cfg.backgroundImage1)
                requireView().findViewById<ImageView>(R.id.fmBac2)?.loadNormal(cfg.backgroundImage2)
            }
        }
        viewModel<FMViewModel>().selectedIndex.observe(this) {
            requireView().findViewById<RoundTextView>(R.id.fmLevel)?.apply {
                // Level 0 is labelled "Level K"; any other value is shown as a number, so 2 gives
                // "Level 2".
                text = "Level ${it?.takeIf { it == 0 }?.let {
                    "K"
                } ?: it.toString()}"
            }
            // Song list of the group whose level equals the selected index, or null when no group
            // matches.
            val data =
                viewModel<FMViewModel>().lists.value?.firstOrNull { cfg ->
                    cfg.level == it
                }?.list
            // Passing the level switches the adapter back to level mode; favorites use -1 instead.
            adapter.setData(data, it)
            // Posted so the scroll runs after the adapter has laid out the new data. When the
            // playing song is at index 0, when no song is playing (-1), or when the data is null,
            // the list goes to the top.
            requireView().findViewById<RecyclerView>(R.id.fmList)?.post {
                val index = data?.indexOfFirst { it.isPlaying } ?: 0
                if (index > 0)
                    requireView().findViewById<RecyclerView>(R.id.fmList)
                        ?.scrollToPosition(index)
                else
                    requireView().findViewById<RecyclerView>(R.id.fmList)?.scrollToPosition(0)
            }

        }
        // observeForever keeps song changes playing while the fragment is stopped; the matching
        // removeObserver is in onDestroyView.
        viewModel<FMViewModel>().currentSong.observeForever(this)
        // A result whose level is -1 comes from favorites mode. The adapter returns a count: 0
        // posts null to recommendSongs, which shows the empty state, and any other count updates
        // the favorites title.
        viewModel<FMViewModel>().likeResult.observe(this) {
            val result = adapter.onLikeResult(it)
            if (it.level == -1) {
                if (result == 0) viewModel<FMViewModel>().recommendSongs.postValue(null)
                else requireView().findViewById<TextView>(R.id.fmLikeTitle)?.text = "我的收藏夹($result)"
            }
        }
        // Shows the favorites view. When the host page is visible it also shows the back button,
        // clears the host's loading state and hides the guideline. The level group is always
        // hidden. A null or empty list shows the empty state and stops here; otherwise the adapter
        // enters favorites mode (-1) and the title shows the count.
        viewModel<FMViewModel>().recommendSongs.observe(this) {
            attachBasicViewCallback?.let {
                if (it.isPageVisible()) {
                    requireView().findViewById<ImageView>(R.id.fmBack)?.VISIBLE()
                    it.setLoading(false)
                    requireView().findViewById<View>(R.id.fmLeftGuidLine)?.apply { GONE() }
                }
            }
            requireView().findViewById<Group>(R.id.fmLevelGroup)?.GONE()
            if (it.isNullOrEmpty()) {
                //没有数据
                requireView().findViewById<Group>(R.id.fmEmpty)?.VISIBLE()
                requireView().findViewById<Group>(R.id.fmCoverGroup)?.GONE()
                requireView().findViewById<RecyclerView>(R.id.fmList)?.GONE()
                requireView().findViewById<TextView>(R.id.fmLikeTitle)?.GONE()
                return@observe
            }

            adapter.setData(it, -1)
            requireView().findViewById<TextView>(R.id.fmLikeTitle)?.VISIBLE()
            requireView().findViewById<TextView>(R.id.fmLikeTitle)?.text = "我的收藏夹(${it.size})"

        }
        // When the host page is visible, back always returns to level view, restores the adapter
        // mode and sets host loading. Otherwise, a hidden level group means favorites are showing,
        // so it returns to level view. If the level group is already visible, it stops playback
        // and finishes the activity.
        requireView().findViewById<ImageView>(R.id.fmBack)?.onClick {
            if (attachBasicViewCallback?.isPageVisible() == true) {
                it.GONE()
                requireView().findViewById<Group>(R.id.fmEmpty)?.GONE()
                requireView().findViewById<TextView>(R.id.fmLikeTitle)?.GONE()
                requireView().findViewById<Group>(R.id.fmLevelGroup)?.VISIBLE()
                requireView().findViewById<Group>(R.id.fmCoverGroup)?.VISIBLE()
                requireView().findViewById<RecyclerView>(R.id.fmList)?.VISIBLE()
                adapter.changeMode(
                    viewModel<FMViewModel>().selectedIndex.value,
                    requireView().findViewById<RecyclerView>(
                        R.id.fmList
                    )
                )
                attachBasicViewCallback?.setLoading(true)
                requireView().findViewById<View>(R.id.fmLeftGuidLine)?.apply { VISIBLE() }
            } else {
                // No safe call here: the level group view is expected to exist in the layout.
                val g = requireView().findViewById<Group>(R.id.fmLevelGroup)
                if (g.visibility == View.GONE) {
                    requireView().findViewById<Group>(R.id.fmEmpty)?.GONE()
                    requireView().findViewById<TextView>(R.id.fmLikeTitle)?.GONE()
                    requireView().findViewById<Group>(R.id.fmLevelGroup)?.VISIBLE()
                    requireView().findViewById<Group>(R.id.fmCoverGroup)?.VISIBLE()
                    requireView().findViewById<RecyclerView>(R.id.fmList)?.VISIBLE()
                    adapter.changeMode(
                        viewModel<FMViewModel>().selectedIndex.value,
                        requireView().findViewById<RecyclerView>(
                            R.id.fmList
                        )
                    )
                } else {
                    //finish
                    viewModel<FMViewModel>().loadingState.postValue(false)
                    activity?.finish()
                }
            }
        }
        // adapter.playNext picks the next song. setValue runs synchronously on the main thread, so
        // onChanged starts it before the list scrolls to it.
        requireView().findViewById<ImageView>(R.id.fmNext)?.onClick {
            adapter.playNext {
                viewModel<FMViewModel>().currentSong.setValue(it)
                adapter.scrollToPlayingItem(requireView().findViewById<RecyclerView>(R.id.fmList))
            }
        }
        // Same as next, but adapter.playPrevious picks the song.
        requireView().findViewById<ImageView>(R.id.fmLast)?.onClick {
            adapter.playPrevious {
                viewModel<FMViewModel>().currentSong.setValue(it)
                adapter.scrollToPlayingItem(requireView().findViewById<RecyclerView>(R.id.fmList))
            }
        }
        // isSelected records whether the user wants playback. onPause, onResume and the pause
        // broadcast read it, and posting it to loadingState lets playingObserver do the work.
        requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.onClick {
            it.isSelected = !it.isSelected
            viewModel<FMViewModel>().loadingState.postValue(it.isSelected)
        }
        // When logged in, the first tap loads favorites through the view model, and later taps
        // repost the adapter's favoriteList. When logged out, login opens with no follow-up
        // action.
        requireView().findViewById<ImageView>(R.id.fmCollect)?.onClick {
            if (AppSession.isLogin())
                viewModel<FMViewModel>().let {
                    if (it.recommendSongs.value == null)
                        it.loadRecommendSongs(view)
                    else
                        it.recommendSongs.postValue(adapter.favoriteList)
                }
            else
                activity?.openLogin(false) { }

        }
        // The completion listener reads this selection: selected repeats the same track,
        // unselected moves to the next one.
        requireView().findViewById<ImageView>(R.id.fmLoop)?.onClick {
            it.isSelected = !it.isSelected
            requireView().findViewById<ImageView>(R.id.fmLoop)?.setImageResource(
                if (it.isSelected) {
                    R.drawable.fm_loop_one
                } else R.drawable.fm_loop_list
            )
        }
        // observeForever lets play/pause requests, such as those from notification buttons, act
        // while the fragment is stopped; removed in onDestroyView.
        viewModel<FMViewModel>().loadingState.observeForever(playingObserver)
        viewModel<FMViewModel>().lyricLine.observe(this) {
            requireView().findViewById<TextView>(R.id.fmLrc)?.text = it ?: ""
        }
        // Token changes reach pathObserver for the whole view lifetime; removed in onDestroyView.
        AppSession.getTokenLiveData().observeForever(pathObserver)

    }

    /**
     * Forwards null too; playSong treats null as stop.
     */
    override fun onChanged(data: Song?) {
        playSong(data)
    }

    /**
     * 播放歌曲
     */
    fun playSong(data: Song?) {
        "播放儿歌：${data?.title}".print("jsmith music:")
        // No song: stop playback and remove the notification.
        if (data == null) {
            viewModel<FMViewModel>().loadingState.postValue(false)
            notificationManager?.cancel(notificationId)
            return
        }
        data.run {
            adapter.updatePlayingSong(this)
            // The spin stays paused until the new track is prepared and loadingState true resumes
            // it.
            coverAnimator.pause()
            requireView().findViewById<ImageView>(R.id.fmCover)?.loadCircle(
                coverImgUrl,
                com.dratavia.module.basic.R.drawable.basic_image_holder_circle
            )
            // The progress bar is reset for the new track.
            requireView().findViewById<FMProgressBar>(R.id.fmCoverProgress)?.reset()
            // Playback does not start here: it begins when the prepared listener sets loadingState
            // to true.
            preparePlayer(audioUrl)
            // Remembers the song id under a key built from the user id and the "_last_song"
            // suffix.
            PreferenceHelper.putString("${AppSession.getDrataviaId()}_last_song", songId)
            viewModel<FMViewModel>().loadLyrics(this)
            updateNotification(ACTION_PLAY, this)
            // The downloaded cover is stretched into the shared 200x200 bitmap with scale factors
            // 200/width and 200/height; a 400x300 image gives 0.5 and about 0.667. runCatching
            // swallows decode or drawing failures. The bitmap is always redrawn, but the
            // notification is rebuilt only if this song is still current (identity check), keeping
            // the current play or pause state.
            context?.applicationContext?.downloadOnly(coverImgUrl) { file ->
                if (file != null && file.exists()) {
                    runCatching {
                        val image = BitmapFactory.decodeFile(file.absolutePath)
                        Canvas(bitmap).apply {
                            val matrix = Matrix().apply {
                                postScale(
                                    200 / image.width.toFloat(),
                                    200 / image.height.toFloat()
                                )
                            }
                            drawBitmap(image, matrix, null)
                        }
                        image.recycle()
                        activity?.runOnUiThread {
                            if (viewModel<FMViewModel>().currentSong.value === this@run)
                                updateNotification(
                                    if (viewModel<FMViewModel>().loadingState.value == true) ACTION_PLAY else ACTION_PAUSE,
                                    this@run
                                )
                        }
                    }
                }
            }
        }
    }


    /**
     * 准备播放器
     */
    private fun preparePlayer(uri: String?) {
        // Releases the previous player before creating a new one.
        player?.release()
        player = IjkMediaPlayer().apply {
            setScreenOnWhilePlaying(true)
            // On completion the progress bar resets. With loop selected the same player restarts;
            // otherwise the adapter's next song is posted and scrolled to. If fmLoop cannot be
            // found, nothing happens.
            setOnCompletionListener {
                requireView().findViewById<FMProgressBar>(R.id.fmCoverProgress)?.reset()
                requireView().findViewById<ImageView>(R.id.fmLoop)?.isSelected?.also {
                    if (it) {
                        start()
                    } else {
                        adapter.playNext {
                            viewModel<FMViewModel>().currentSong.postValue(it)
                            adapter.scrollToPlayingItem(requireView().findViewById<RecyclerView>(R.id.fmList))
                        }
                    }
                }
            }
            // Pauses right after preparing, then marks the button selected and posts true, so the
            // actual start happens only in playingObserver, with its network check, animations and
            // notification.
            setOnPreparedListener {
                pause()
                requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.isSelected = true
                viewModel<FMViewModel>().loadingState.postValue(true)

            }
            // Preparation is asynchronous; the prepared listener above continues the flow.
            dataSource = uri
            prepareAsync()
            "播放儿歌 player worked".print("jsmith music:")
        }
    }

    override fun getLayoutId() = R.layout.fm_fragment

    /**
     * If playback was wanted and the host reports no network, playback stops and the notification
     * is cancelled after 500 ms. The polling loop is cancelled in every case.
     */
    override fun onPause() {
        super.onPause()
        if (requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.isSelected == true) {
            if (attachBasicViewCallback?.isNetworkAvailable() == false) {
                viewModel<FMViewModel>().loadingState.postValue(false)
                launch {
                    delay(500L)
                    notificationManager?.cancel(notificationId)
                }
            }
        }
        playbackJob?.cancel()
    }

    /**
     * Teardown runs inside runCatching, so an exception is printed instead of propagating. Both
     * forever-observers and the token observer are removed here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        runCatching {
            context?.unregisterReceiver(notifyReceiver)
            player?.release()
            coverAnimator.cancel()
            viewModel<FMViewModel>().currentSong.removeObserver(this)
            viewModel<FMViewModel>().loadingState.removeObserver(playingObserver)
            AppSession.getTokenLiveData().removeObserver(pathObserver)
            notificationManager?.cancel(notificationId)
            bitmap.recycle()
        }.onFailure {
            it.printStackTrace()
        }
    }

    /**
     * Restores the tab image from the current level's config when the host page is visible.
     * Playback resumes when it was wanted and a network is available.
     */
    override fun onResume() {
        super.onResume()
        attachBasicViewCallback?.let {
            //恢复Tab背景
            if (it.isPageVisible())
                viewModel<FMViewModel>().levelPosition.value?.let { level ->
                    BasicState.majorResources.value?.songPage?.levelConfigs?.firstOrNull { config ->
                        config.level == level
                    }?.tabImage?.let { url ->
                        it.onCurrentUrl(url)
                    }
                }
        }
        if (requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.isSelected == true) {
            //恢复可播放
            if (attachBasicViewCallback?.isNetworkAvailable() == true) {
                viewModel<FMViewModel>().loadingState.postValue(true)
            }
        }
        playbackJob?.cancel()
        // Every 1000 ms, while the player is playing and the duration is nonzero, the loop sets
        // the progress fraction and updates the lyric from the position in milliseconds. For
        // example, 30000 of 120000 gives 0.25. The zero check avoids dividing by zero.
        playbackJob = launch {
            while (isActive) {
                val progress = player?.currentPosition ?: 0L
                val total = player?.duration ?: 0L
                if (player?.isPlaying == true && total != 0L) {
                    requireView().findViewById<FMProgressBar>(R.id.fmCoverProgress)
                        ?.setProgress(progress.toFloat() / total)
                    viewModel<FMViewModel>().updateLyric(progress)
                }
                delay(1000L)
            }
        }
        // The list is loaded only once; later resumes reuse the existing value.
        if (viewModel<FMViewModel>().lists.value == null)
            viewModel<FMViewModel>().loadFmList(view)
    }

    /**
     * 以下为后台播放逻辑
     */
    private var notificationManager: NotificationManager? = null
    /**
     * A single id shared by notify and cancel, so each update replaces the same notification.
     */
    private val notificationId = 0
    /**
     * One shared large-icon bitmap, redrawn by playSong and recreated by initView after it is
     * recycled.
     */
    private var bitmap: Bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565)

    /**
     * 创建渠道、注册广播
     */
    private fun setupNotifications() {
        // The as? cast yields null instead of throwing if the service is missing; notify and
        // cancel are then skipped.
        notificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Channels exist only from Android O on. The channel id must match the one passed to the
        // builder in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道
            val name = "示例FM"
            val channelId = "com.putaoabc.fm"
            // Low importance keeps the channel silent.
            val m = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(channelId, name, m).apply {
                enableLights(false)
                enableVibration(false)
                vibrationPattern = longArrayOf(0)
                //小红点颜色
                lightColor = Color.RED
                //Sets whether notifications posted to this channel appear on the lockscreen or not
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
                // 设置绕过免打扰模式
                setBypassDnd(true)
            }
            // Creating the channel again with the same id on a later initView updates it in place.
            notificationManager?.createNotificationChannel(notificationChannel)
        }

        //创建用于过滤广播的IntentFilter
        val intentFilter = IntentFilter()
        //给意图过滤器添加播放
        intentFilter.addAction(ACTION_PLAY)
        //添加上一个
        intentFilter.addAction(ACTION_LAST)
        //添加下一个
        intentFilter.addAction(ACTION_NEXT)

        //注册广播接收器
        context?.registerReceiver(notifyReceiver, intentFilter)
    }

    /**
     * 更新通知
     */
    private fun updateNotification(strategy: String, song: Song) {
        // Posts nothing if the host reports no network (a null host counts as available) or if
        // there is no context.
        if (attachBasicViewCallback?.isNetworkAvailable() != false && context != null) {
            val notification = buildNotification(strategy, song)
            // While playing, or when asked to show play, the notification cannot be cleared; when
            // paused it is auto-cancel.
            if (player?.isPlaying == true || strategy == ACTION_PLAY)
                notification.flags = Notification.FLAG_NO_CLEAR
            else
                notification.flags = Notification.FLAG_AUTO_CANCEL
            // An IllegalStateException from notify is swallowed.
            try {
                notificationManager?.notify(notificationId, notification)
            } catch (e: IllegalStateException) {
                // 通知发送失败时忽略
            }
        }
    }

    /**
     * 创建通知
     */
    private fun buildNotification(strategy: String, song: Song): Notification {
        // Shows the pause icon while playing or when the strategy is ACTION_PLAY, and the play
        // icon otherwise.
        val playRes =
            if (player?.isPlaying == true || strategy == ACTION_PLAY) R.drawable.fm_notifycation_pause else R.drawable.fm_notifycation_play
        // Tapping the notification opens the activity routed as "app/main" when the host page is
        // visible, and MusicActivity otherwise.
        val intent = Intent(context,
            if (attachBasicViewCallback?.isPageVisible() == true)
                DrataviaRoute.instance.getActivityClazz("app/main")
            else MusicActivity::class.java
        ).apply {
            action = "navigate_library"
        }
        // Request code 0 with FLAG_UPDATE_CURRENT, so each rebuild updates the same content
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Non-null assertion on context; updateNotification checks that context exists before
        // calling here.
        val mBuilder = NotificationCompat
            .Builder(context!!, "com.putaoabc.fm")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setTicker("步步ABCFM")
            .setContentIntent(pendingIntent)
            .setContentTitle(song.title)
            .setContentText(song.author ?: "")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setWhen(System.currentTimeMillis())
            .setVibrate(longArrayOf(0))
            .addAction(
                R.drawable.fm_notifycation_last,
                "",
                createActionIntent(ACTION_LAST, 1)
            )
            .addAction(playRes, "", createActionIntent(ACTION_PLAY, 2))
            .addAction(R.drawable.fm_notifycation_next, "", createActionIntent(ACTION_NEXT, 3))

        // Uses the shared bitmap, which playSong redraws once the cover has downloaded.
        mBuilder.setLargeIcon(bitmap)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mBuilder.setPriority(64)
        }
        mBuilder.setShowWhen(false)
        // The media style shows the actions in compact view. Its cancel button sends ACTION_PLAY,
        // which the receiver handles as a play-button click.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent(ACTION_PLAY, 4))
                .setShowActionsInCompactView(
                    0, 1, 2, 3
                )
            mBuilder.setStyle(mediaStyle)
        }
        return mBuilder.build()
    }

    /**
     * 创建播放意图
     */
    private fun createActionIntent(action: String, code: Int): PendingIntent {
        // An implicit broadcast carrying only the action, matched by notifyReceiver's filter.
        // Distinct request codes 1 to 4 keep the PendingIntents apart, even the two that both use
        // ACTION_PLAY.
        val it = Intent(action)
        return PendingIntent.getBroadcast(context, code, it, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Pairs with onReceiveIntent below, which acts only on ACTION_PAUSE_FM.
     */
    override fun getReceiverActions(): Array<String>? = arrayOf(ACTION_PAUSE_FM)

    /**
     * A pause request from elsewhere in the app stops playback only when it was wanted and a
     * network is available, then cancels the notification after 500 ms.
     */
    override fun onReceiveIntent(intent: Intent?) {
        super.onReceiveIntent(intent)
        when (intent?.action) {
            ACTION_PAUSE_FM -> {
                if (requireView().findViewById<LottieAnimationView>(R.id.fmPlay)?.isSelected == true) {
                    if (attachBasicViewCallback?.isNetworkAvailable() == true) {
                        viewModel<FMViewModel>().loadingState.postValue(false)
                        launch {
                            delay(500L)
                            notificationManager?.cancel(notificationId)
                        }
                    }
                }
            }
        }
    }

    /**
     * ACTION_PLAY, ACTION_LAST and ACTION_NEXT are the receiver's filter actions. ACTION_PAUSE
     * serves only as a strategy value for updateNotification.
     */
    companion object {
        private const val ACTION_PLAY = "com.dratavia.abc.play"
        private const val ACTION_PAUSE = "com.dratavia.abc.pause"
        private const val ACTION_LAST = "com.dratavia.abc.last"
        private const val ACTION_NEXT = "com.dratavia.abc.next"
        private const val ACTION_PAUSE_FM = "com.dratavia.module.basic.fm.pause"
    }
}
