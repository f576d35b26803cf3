/*
 * Declares the step-course HTTP endpoints as suspend functions, so each call must run inside a
 * coroutine; five of the six wrap their payload in a nullable Result.
 */
package com.dratavia.abc.module.step

import com.dratavia.abc.module.step.bean.AbilityEncourages
import com.dratavia.abc.module.step.bean.CourseReport
import com.dratavia.abc.module.step.bean.StepLesson
import com.dratavia.abc.module.step.bean.StepLessonLesson
import com.dratavia.module.basic.bean.Result
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface StepCourseApi {
    @GET("/course_v2/course/gift/finish")
    suspend fun finishGiftCourse(@Query("cid") cid: String): Result<Any?>

    @GET("/course_v2/situation/encourage_ability")
    suspend fun getEncourageAbilities(): Result<AbilityEncourages?>

    /**
     * Sends certificateId as a URL query parameter; this POST carries no body.
     */
    @POST("/course_v2/situation/encourage_ability_confirm")
    suspend fun confirmEncourageAbility(@Query("certificateId") certificateId: Int): Result<Any?>

    @GET("/course_v2/situation/encourage_report")
    suspend fun getEncourageReport(
        @Query("cid") cid: String,
        @Query("coursewareType") coursewareType: String,
        @Query("startTime") startTime: Long,
    ): Result<CourseReport?>

    /**
     * Without a leading slash this path resolves under the base URL's own path, whereas the
     * slashed paths above resolve from the host root.
     */
    @GET("course_v2/course/path/lesson")
    suspend fun getCoursePathLesson(@Query("cid") cid: String): Result<StepLesson?>

    /**
     * Returns the bean unwrapped, and Retrofit leaves cid out of the URL when it is null.
     */
    @GET("course_v2/course/lesson/lesson")
    suspend fun getLessonDetail(@Query("cid") cid: String?): StepLessonLesson
}
