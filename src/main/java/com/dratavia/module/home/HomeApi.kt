/*
 * Declares the Retrofit GET endpoints the home module reads: the home page, course notices,
 * picture-book levels, types and lists, major course nodes and lesson cards, level configs, path
 * banners and the activity icon. Each method is a suspend function, so it has to be called from a
 * coroutine. Retrofit builds each request from the annotation path plus any @Query parameters,
 * which it appends to the query string. Every response is decoded into the shared Result wrapper
 * around the bean type in the signature, using the Gson converter that HomeApiClient installs.
 */
package com.dratavia.module.home

import com.dratavia.module.basic.bean.MajorResources
import com.dratavia.module.home.bean.BaseLesson
import com.dratavia.module.home.bean.BookEntity
import com.dratavia.module.home.bean.BookType
import com.dratavia.module.home.bean.CardUrl
import com.dratavia.module.home.bean.Expend
import com.dratavia.module.home.bean.HomeEntity
import com.dratavia.module.home.bean.KetLevel
import com.dratavia.module.home.bean.LessonCard
import com.dratavia.module.home.bean.LessonCardDataData
import com.dratavia.module.home.bean.LessonNotice
import com.dratavia.module.home.bean.LessonSubjectCard
import com.dratavia.module.home.bean.Level
import com.dratavia.module.home.bean.LevelSelect
import com.dratavia.module.home.bean.MajorConfigData
import com.dratavia.module.home.bean.MajorNodDetail
import com.dratavia.module.home.bean.PadBookEntity
import com.dratavia.module.home.bean.PadExtension
import com.dratavia.module.home.bean.PathBanner
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit implements this interface at runtime as the proxy that HomeApiClient creates. Paths
 * that begin with a slash resolve against the host root of the base URL and replace any path the
 * base URL carries.
 */
interface HomeApi {
    
    @GET("/course_v2/course/page/mycourse/notice")
    suspend fun getLessonNotice(): com.dratavia.module.basic.bean.Result<LessonNotice>

    @GET("/course_v2/course/page/homepage/home")
    suspend fun getHome(): com.dratavia.module.basic.bean.Result<HomeEntity>

    @GET(" /course_v2/course/page/mycourse/themeLessonTabbar")
    suspend fun getThemeLessonTabbar(): com.dratavia.module.basic.bean.Result<Expend>

    @GET("/course_v2/course/page/mycourse/pad/extension")
    suspend fun getPadExtension(): com.dratavia.module.basic.bean.Result<PadExtension>

    /**
     * Both values are sent as strings, so level "2" and type "x" produce a query of
     * level=2&type=x.
     */
    @GET("/course_v2/subsidiary/picbook/v3/level")
    suspend fun getBookLevels(@Query("level") level: String,@Query("type")type:String): com.dratavia.module.basic.bean.Result<List<BookEntity>>



    @GET("/course_v2/subsidiary/picbook/v3/cardUrl")
    suspend fun getCardUrl(): com.dratavia.module.basic.bean.Result<CardUrl>

    /**
     * The Kotlin parameter is bookLevel, but it is sent under the query name level. The result is
     * declared as ArrayList rather than List.
     */
    @GET("/course_v2/subsidiary/picbook/v3/padBookList")
    suspend fun getPadBookList(@Query("level") bookLevel: String): com.dratavia.module.basic.bean.Result<ArrayList<PadBookEntity>>

    @GET("/course_v2/subsidiary/picbook/v3/levelList")
    suspend fun getLevelList(): com.dratavia.module.basic.bean.Result<Level>

    @GET("/course_v2/course/page/mycourse/ketLevelInfos")
    suspend fun getKetLevelInfos(): com.dratavia.module.basic.bean.Result<KetLevel>

    /**
     * Both integers are written into the query string, so level 3 and unit 2 produce
     * level=3&unit=2.
     */
    @GET("/course_v2/course/page/mycourse/major")
    suspend fun getMajorNodes(@Query("level") level: Int,@Query("unit") unit: Int): com.dratavia.module.basic.bean.Result<List<MajorNodDetail>>

    /**
     * The parameter named unit is sent as cardNO, and slide is sent under its own name.
     */
    @GET("/course_v2/course/page/mycourse/cards")
    suspend fun getLessonCards(@Query("cardNO") unit: Int,@Query("slide") slide: Int): com.dratavia.module.basic.bean.Result<LessonCardDataData>

    /**
     * cids and cardNOs each travel as a single string, so callers must join any list into one
     * string before calling. The parameter named sort carries the cardNOs value.
     */
    @GET("/course_v2/course/page/mycourse/cards/cids")
    suspend fun getLessonCardsByIds(@Query("cids") cids: String,@Query("cardNOs") sort: String): com.dratavia.module.basic.bean.Result<List<LessonCard>>


    @GET("/course_v2/course/page/mycourse/major/config")
    suspend fun getMajorConfig(@Query("level") level: Int): com.dratavia.module.basic.bean.Result<MajorConfigData>
    @GET("/course_v2/course/page/mycourse/themeLesson")
    suspend fun getThemeLessons(): com.dratavia.module.basic.bean.Result<List<LessonSubjectCard>>

    @GET("/course_v2/course/page/mycourse/levelConfigs")
    suspend fun getLevelConfigs(): com.dratavia.module.basic.bean.Result<MajorResources>

    @GET("/course_v2/course/page/mycourse/levelInfos")
    suspend fun getLevelInfos(): com.dratavia.module.basic.bean.Result<List<LevelSelect>>

    /**
     * Returns the same PathBanner type as the phone variant below, with the same level parameter.
     * Only the path segment differs.
     */
    @GET("/course_v2/course/path/pad/web")
    suspend fun getPadPathBanner(@Query("level") level: Int): com.dratavia.module.basic.bean.Result<PathBanner>

    @GET("/course_v2/course/path/phone/web")
    suspend fun getPhonePathBanner(@Query("level") level: Int): com.dratavia.module.basic.bean.Result<PathBanner>

    //查询活动icon图标

    @GET("/course_v2/activities/icon")
    suspend fun getActivityIcon():com.dratavia.module.basic.bean.Result<BaseLesson>

    /**
     * Takes no parameters and returns the full list of book types.
     */
    @GET("/course_v2/subsidiary/picbook/v3/type")
    suspend fun getBookTypes():com.dratavia.module.basic.bean.Result<List<BookType>>

}
