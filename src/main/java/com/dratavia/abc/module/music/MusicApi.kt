/*
 * Retrofit declarations for the children's song endpoints: the FM list, a collect call taking an
 * action and a song id, and the saved collections. Each call suspends and returns a Result
 * wrapper. The paths start with "/", so they resolve from the root of the base URL's host.
 */
package com.dratavia.abc.module.music

import com.dratavia.abc.module.music.bean.FmList
import com.dratavia.abc.module.music.bean.Song
import com.dratavia.module.basic.bean.Result
import retrofit2.http.GET
import retrofit2.http.Query

interface MusicApi {
    @GET("/course/app/childrensong/list")
    suspend fun getFmList(): Result<List<FmList>>

    @GET("/course/app/childrensong/collect")
    suspend fun collectSong(@Query("action") action: String, @Query("songid") songid: String): Result<Unit>

    @GET("/course/app/childrensong/collections")
    suspend fun getSongCollections(): Result<List<Song>>
}
