/*
 * Backs an FM music screen by loading the song lists and choosing a starting song, toggling
 * favourites, fetching and parsing lyrics, and posting recommended songs through LiveData. The
 * `lists` value is shared: `toggleCollect` edits the songs inside it in place instead of posting a
 * new list. `loadLyrics` rebuilds `lyrics` in a coroutine, and `updateLyric` reads it for each
 * playback position. Every request treats code 200 as success. Code 499 clears the login and
 * resets `BasicState.currentIndex`, and any other code throws a `BasicException`.
 */
package com.dratavia.abc.module.music

import android.view.View
import com.dratavia.module.basic.EventTracker
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.md5
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.music.bean.FmLec
import com.dratavia.abc.module.music.bean.FmLikeResult
import com.dratavia.abc.module.music.bean.FmList
import com.dratavia.abc.module.music.bean.Song
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.cos.NetworkHelper
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.toJsonString
import kotlinx.coroutines.Job

class FMViewModel: BaseViewModel(){
    /**
     * Holds the running lyric coroutine so the next `loadLyrics` call can cancel it first.
     */
    private var loadJob: Job? = null
    val lists = MutableLiveData<List<FmList>>()
    val levelPosition = MutableLiveData<Int>()

    val currentSong = MutableLiveData<Song>()
    val loadingState = MutableLiveData<Boolean>()
    val lyricLine = MutableLiveData<String>()

    val selectedIndex = MutableLiveData<Int>()

    val likeResult = MutableLiveData<FmLikeResult>()

    /**
     * Replaced at the start of each lyric load. `updateLyric` searches it and expects it sorted by
     * position.
     */
    var lyrics: ArrayList<FmLec> = arrayListOf()

    fun loadFmList(loadView: View?) {
        loadView?.netLoading(){
            val user = EventTracker.basicApiService.getUser()
            // Starts from the user's course level, or 0 if there is none. A remembered last song
            // can override this value below.
            var fmSelect = user.course_position?.level ?: 0

            val result = MusicApiClient.musicApi.getFmList()
            val list = if (result.code == 200) {
                result.data ?: throw BasicException("获取列表失败")
            } else if (result.code == 499){
                // 更新登录状态
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
                // Returns before anything is posted, so observers keep their previous lists and
                // song.
                return@netLoading
            } else {
                throw BasicException(result.msg ?: "服务器异常")
            }
            var song: Song? = null
            // The saved song id is keyed per user id. The loop checks every list and does not stop
            // early, so the last list that contains the song decides both `fmSelect` and `song`.
            val lastSong = PreferenceHelper.getString("${AppSession.getDrataviaId()}_last_song")
            if (lastSong.isNotEmpty()) {
                //寻找最后播放的歌曲
                list.forEachIndexed { index, fmList ->
                    fmList.list.find { it.songId == lastSong }?.let {
                        fmSelect = index
                        song = it
                    }
                }
            }
            // Clamps a level that is past the end. For example, level 5 with 3 lists gives index
            // 2.
            if (fmSelect >= list.size) {
                fmSelect = list.size - 1
            }
            // Falls back to the first song of the selected list when no remembered song was found.
            song = song ?: list[fmSelect].list.first()
            song?.isPlaying = true
            lists.postValue(list)
            selectedIndex.postValue(fmSelect)

            // Uses the index as the level position only if the level config has that many entries.
            // A missing config counts as size 0, which always gives 0.
            if (fmSelect < (BasicState.majorResources.value?.songPage?.levelConfigs?.size ?: 0)) {
                levelPosition.postValue(fmSelect)
            } else {
                levelPosition.postValue(0)
            }

            currentSong.postValue(song)
        }
    }

    fun toggleCollect(song: Song, collectState: Boolean, levelPosition: Int) {
        // Treated as a rollback. It sets the song back to `!collectState`, posts a result flagged
        // false, and also reverts the matching songs in `lists` when `levelPosition` is -1.
        launch(onFailure = {
            it.toast()
            song.isCollected = !collectState
            likeResult.postValue(FmLikeResult(song, collectState, false, levelPosition))
            if (levelPosition == -1) {
                lists.value?.forEach { fmList ->
                    fmList.list.find { s ->
                        s.songId == song.songId
                    }?.isCollected = !collectState
                }
            }
        }) {
            val command = if (collectState) "add" else "cancel"
            val result = MusicApiClient.musicApi.collectSong(command, song.songId)
            if (result.code == 200) {
                (if (collectState) "收藏成功" else "取消收藏").toast()
                likeResult.postValue(FmLikeResult(song, collectState, true, levelPosition))
                // A `levelPosition` of -1 means the song's state is also copied to every song with
                // the same id in the current lists.
                if (levelPosition == -1) {
                    lists.value?.forEach { fmList ->
                        fmList.list.find { s ->
                            s.songId == song.songId
                        }?.isCollected = collectState
                    }
                }
            } else if (result.code == 499){
                // 更新登录状态
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
            } else {
                throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }

    fun loadLyrics(song: Song) {
        loadJob?.cancel()
        loadJob = launch {
            lyrics = arrayListOf()
            // The song title is stored as a line at position 0, so it shows before the first timed
            // lyric.
            lyrics.add(FmLec(0, song.title))
            // The cache key hashes both the song id and the lyric URL, so a changed URL misses the
            // cache.
            val fileName = "${song.songId}_${song.lrcUrl}".md5()
            val value = DownloadRepository.instance?.getCache("fm", fileName)
            if (value != null) {
                val array = AppSession.getGson().fromJson<Array<FmLec>>(value.value, TypeToken.getArray(FmLec::class.java).type)
                lyrics.addAll(array)
            } else {
                NetworkHelper.fetchBody(song.lrcUrl).replace("\r", "").split("\n").forEach {
                    if (it.isNotEmpty()) {
                        // Splitting "[01:02:03]Hello" on "]" gives "[01:02:03" and "Hello". Lines
                        // with no "]" or more than one are skipped, as are lines with empty text.
                        val split = it.split("]")
                        if (split.size == 2) {
                            if (split[1].isNotEmpty()) {
                                val longTime = split[0].drop(1).parseTimestamp()
                                lyrics.add(FmLec(longTime, split[1]))
                            }
                        }
                    }
                }
                // Stores the parsed list, title line included, so a cache hit skips parsing.
                DownloadRepository.instance?.saveCache("fm", lyrics.toJsonString(), fileName)
            }

            // `sortBy` is stable, so the title stays ahead of any lyric that is also timed at 0.
            lyrics.sortBy { it.position }
        }
    }

    /**
     * Expects three colon-separated parts. "01:02:03" gives (1*60+2)*1000+3 = 62003, so the last
     * part is added as raw units.
     */
    private fun String.parseTimestamp(): Long {
        val spitTime = this.split(":")
        return (spitTime[0].toLong() * 60 + spitTime[1].toLong()) * 1000 + spitTime[2].toLong()
    }

    /**
     * Picks the last line whose start is not after `position`. For lines at 0, 5000 and 9000,
     * position 6000 shows the 5000 line, and a position before every line posts null.
     */
    fun updateLyric(position: Long) {
        val lastOrNull = lyrics.lastOrNull() {
            position >= it.position
        }
        lyricLine.postValue(lastOrNull?.value)
    }

    fun refreshFmList(){
        launch {
            val result = MusicApiClient.musicApi.getFmList()
            if (result.code == 200) {
                val list = result.data ?: throw BasicException("获取列表失败")
                lists.postValue(list)
                // Posts the current selection again, or 0 if there is none, so observers re-bind
                // it to the new lists.
                selectedIndex.postValue(selectedIndex.value ?: 0)
            } else if (result.code == 499){
                // 更新登录状态
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
            } else {
                throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }

    val recommendSongs = MutableLiveData<List<Song>>()
    fun loadRecommendSongs(loadView: View?) {
        loadView?.netLoading(){
            val result = MusicApiClient.musicApi.getSongCollections()
            val list = if (result.code == 200) {
                // A null `data` is passed on as it is and posted to `recommendSongs`.
                result.data
            } else if (result.code == 499){
                // 更新登录状态
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
                return@netLoading
            } else {
                throw BasicException(result.msg ?: "服务器异常")
            }

            recommendSongs.postValue(list)
        }
    }

    companion object
}
