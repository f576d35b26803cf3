/*
 * Shows either a recommended song list or a favorites list in a RecyclerView, with mode -1
 * selecting favorites, and keeps a separate play queue that drives next/previous choice and
 * playing highlights. setData fills one of the two lists. A row click reports whether that list is
 * already the queue and then makes it the queue. A star tap goes to itemLikeClick and, when logged
 * in, flips isCollected locally. onLikeResult later brings favoriteSongs in line with the server's
 * answer. Because the queue can differ from the shown list, updatePlayingSong refreshes rows only
 * when the two are the same list.
 */
package com.dratavia.abc.module.music

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.print
import com.dratavia.abc.module.music.bean.FmLikeResult
import com.dratavia.abc.module.music.bean.Song
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE

/**
 * itemClickCallback receives the song and whether its list already was the play queue.
 * itemLikeClick receives the song, the requested collected state and the current mode.
 */
class FMAdapter(val itemClickCallback: (Song, Boolean) -> Unit,val itemLikeClick:(Song, Boolean,Int)->Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mode: Int = 0//-1=我喜欢的
    private var songs: List<Song>? = null//推荐列表
    private var playQueue: List<Song>? = null//正在播放列表，有可能是songs，也可能是favoriteSongs
    private var favoriteSongs:ArrayList<Song> = ArrayList() //我喜欢的列表
    /**
     * Returns the live favoriteSongs object, so callers see later additions and removals.
     */
    val favoriteList:List<Song> get() = favoriteSongs

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as FMViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = createItemViewHolder(parent, viewType)

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): FMViewHolder = FMViewHolder(parent.inflateView(R.layout.fm_item))

    /**
     * The count follows mode. A null recommended list gives 0 rows.
     */
    override fun getItemCount(): Int = (if (mode == -1) favoriteSongs else songs)?.size ?: 0

    fun bindHolder(holder: FMViewHolder, i: Int) {
        val songList = if (mode == -1) favoriteSongs else songs
        songList?.let {
            // i indexes whichever list mode selects, matching what getItemCount reported for the
            // same mode.
            val song = it[i]
            holder.num.text = "${i + 1}"
            holder.title.text = song.title
            holder.des.text = song.author ?: ""
            // duration is split as seconds: 125 shows as "2:05".
            val minutes = (song.duration / 60)
            val seconds = String.format("%02d", (song.duration % 60))
            holder.time.text = "${minutes}:${seconds}"
            holder.collect.isSelected = song.isCollected
            holder.num.isSelected = song.isPlaying
            holder.title.isSelected = song.isPlaying
            holder.des.isSelected = song.isPlaying
            holder.time.isSelected = song.isPlaying

            holder.itemView.setOnClickListener {
                // Kotlin == uses equals, so a list with equal contents also counts as the current
                // queue. The flag is computed before the queue is reassigned on the next line.
                itemClickCallback.invoke(song, playQueue == if (mode == -1) favoriteSongs else songs)
                playQueue = if (mode == -1) favoriteSongs else songs
            }
            // Clearing listeners and hiding the animation on every bind keeps a recycled row from
            // stacking listeners or showing a star animation from a previous song.
            holder.lottie.removeAllAnimatorListeners()
            holder.lottie.GONE()
            holder.collect.setOnClickListener {
                // The callback runs before the login check, so it fires even when logged out. Only
                // the local state change below requires a session.
                itemLikeClick.invoke(song,!song.isCollected,mode)
                if (!AppSession.isLogin()) {
                    return@setOnClickListener
                }
                if(!song.isCollected){
                    //点亮星星动画
                    holder.lottie.VISIBLE()
                    holder.lottie.addAnimatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {}
                        override fun onAnimationEnd(animation: Animator?) {
                            // isCollected flips only when the animation ends. i is the position
                            // captured at bind time.
                            song.isCollected = true
                            notifyItemChanged(i)
                        }
                        override fun onAnimationCancel(animation: Animator?) {}
                        override fun onAnimationStart(animation: Animator?) {}
                    })
                    holder.lottie.playAnimation()
                }else{
                    song.isCollected = false
                    notifyItemChanged(i)
                }
            }
        }
    }

    fun setData(songs: List<Song>?, mode: Int) {
        "${this.mode}  ${songs?.size}".print("jdoe FMAdapter setData:")
        this.mode = mode
        // This runs before this.songs is replaced, so the queue adopts the incoming list only
        // while no recommended data exists yet. Later loads leave the queue on its earlier list.
        if(this.songs.isNullOrEmpty()){//当前推荐列表没数据时，正在播放列表换成新数据
            playQueue = songs
        }
        //刷新该列表
        if (this.mode == -1) {
            // The comparison uses equals, so identical contents skip the rebuild. The list is
            // copied in, so the caller's list is not shared.
            if(favoriteSongs != songs){
                favoriteSongs.clear()
                if(songs != null){
                    favoriteSongs.addAll(songs)
                }
            }
        } else {
            this.songs = songs
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the favorites count after reconciling. A null result leaves everything unchanged and
     * just returns the size.
     */
    fun onLikeResult(result:FmLikeResult?):Int{
        result?.let {
            // Level -1 is the unlike path from the favorites view, where rows must be removed or
            // restored.
            if(it.level == -1){
                if(!it.result){//接口调用失败
                    val index: Int = favoriteSongs.indexOfFirst { item -> item.songId == result.song.songId } //获取点赞的位置
                    // On failure the row is rebound so its star shows the song's current
                    // isCollected again.
                    notifyItemChanged(index)
                }else{
                    val index  =  favoriteSongs!!.indexOf(it.song)
                    favoriteSongs!!.remove(it.song)
                    // The removal is announced, then the rows from that index are rebound so their
                    // i + 1 numbers shift down.
                    notifyItemRemoved(index)
                    notifyItemRangeChanged(index, favoriteSongs!!.size)
                    // The queue may hold a different object for the same song, so it is matched by
                    // songId.
                    playQueue?.find {item -> item.songId == result.song.songId }?.let {item -> item.isCollected = false }
                }
            }else{
                if(it.isLike){
                    if(it.result){
                        // A successful like adds a collected copy only if that songId is not
                        // already a favorite. No row notification is sent here.
                        var song = favoriteSongs!!.find { item -> item.songId == result.song.songId }
                        if (song == null) {
                            favoriteSongs!!.add(Song(it.song!!.songId, it.song!!.level, it.song!!.unit, it.song!!.title, it.song!!.author?:"", it.song!!.duration,
                                    it.song!!.audioUrl, it.song!!.coverImgUrl, it.song!!.lrcUrl,  true,false))
                        }
                    }
                }else{
                    if(it.result){
                        var song = favoriteSongs!!.find { item -> item.songId == result.song.songId }
                        if (song != null) {
                            favoriteSongs!!.remove(song)
                        }
                    }
                }
            }
            Unit
        }

        return favoriteSongs.size
    }

    /**
     * Picks the song after the playing one. At the end of the queue it returns the last song
     * again. With nothing playing, indexOfFirst gives -1, so it[0] is chosen. A null queue calls
     * nothing, and an empty queue passes null.
     */
    fun playNext(playSong: (Song?)->Unit){
        playQueue?.let {
            if(it.isNotEmpty()){
                val index = it.indexOfFirst { item -> item.isPlaying }
                val next = if(index == it.size -1) it.last() else it[index + 1]
                "$mode  $index $next".print("jdoe FMAdapter playNext:")
                playSong.invoke(next)
            }else{
                playSong.invoke(null)
            }
        }

    }

    fun playPrevious(playSong: (Song?)->Unit){
        playQueue?.let {
            if(it.isNotEmpty()){
                val index = it.indexOfFirst { item -> item.isPlaying }
                // An index of 0, or -1 when nothing is playing, both yield the first song.
                playSong.invoke(if(index <= 0) it.first() else it[index - 1])
            }else{
                playSong.invoke(null)
            }
        }
    }

    fun scrollToPlayingItem(recyclerView:RecyclerView){
        val layoutManager = recyclerView.layoutManager
        if(layoutManager is LinearLayoutManager){
            val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
            val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
            // offset is half the fully visible span. With rows 3 to 9 visible, offset is 3. A
            // playing index of 4 (below 6) targets 1, and an index of 10 targets 13, so the
            // requested row sits past the playing one.
            val offset = (lastVisible - firstVisible)/2
            // The index comes from the play queue, not the shown list, so it matches rows only
            // when the two lists agree.
            val playingIndex = playQueue?.indexOfFirst { it.isPlaying }?:-1
            if(playingIndex != -1){
                if(playingIndex == 0){
                    recyclerView.smoothScrollToPosition(0)
                }else{
                    val targetPosition = if (playingIndex < firstVisible + offset) {
                        playingIndex - offset
                    } else {
                        playingIndex + offset
                    }
                    //可能越界
                    try {
                        recyclerView.smoothScrollToPosition(targetPosition)
                    }catch (e:Throwable){
                        e.printStackTrace()
                    }
                }
            }
        }

    }

    fun changeMode(mode:Int?,fmList:RecyclerView){
        if(mode != null){
            // Only the shown list switches. The play queue keeps its list.
            this.mode = mode
            notifyDataSetChanged()
            scrollToPlayingItem(fmList)
        }

    }

    fun updatePlayingSong(playingSong:Song){
        // Both indices default to 0, so with no song playing or no match, row 0 is the one
        // refreshed.
        var oldIndex = 0
        var newIndex = 0
        playQueue?.forEachIndexed { index, fmSong ->
            if(fmSong.isPlaying){
                fmSong.isPlaying = false
                oldIndex = index
            }
            // == uses Song equality, so an equal copy also becomes the playing entry.
            if(playingSong == fmSong){
                fmSong.isPlaying = true
                newIndex = index
            }
        }
        // The rows are refreshed only when the queue is the list on screen. Otherwise the indices
        // would point at the wrong rows.
        if(playQueue == if(mode == -1) favoriteSongs else songs){
            notifyItemChanged(oldIndex)
            notifyItemChanged(newIndex)
        }

    }

    /**
     * Holds the row's views, looked up once by id so each bind can reuse them.
     */
    class FMViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val num = view.findViewById<TextView>(R.id.fmItemNum)
        val title = view.findViewById<TextView>(R.id.fmItemName)
        val des = view.findViewById<TextView>(R.id.fmItemDes)
        val time = view.findViewById<TextView>(R.id.fmItemTime)
        val collect = view.findViewById<ImageView>(R.id.fmItemCollect)
        val lottie = view.findViewById<LottieAnimationView>(R.id.fmItemCollectLottie)
    }

    fun reset() {

    }

}
