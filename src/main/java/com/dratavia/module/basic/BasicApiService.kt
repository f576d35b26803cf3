/*
 * Declares the suspend Retrofit endpoints of the basic module for course data, login, the user and
 * page pop-ups, plus posts for tracing and monitoring. Each call suspends until the response body
 * is converted to its declared return type. Most endpoints wrap their payload in Result, and a few
 * return their own type. Query parameters with default values are computed from AppSession, Build
 * and the clock each time the method is called, so callers pass only what differs.
 */
package com.dratavia.module.basic

import android.os.Build
import com.google.gson.JsonObject
import com.dratavia.core.AppSession
import com.dratavia.abc.bean.EncourageInfo
import com.dratavia.abc.bean.LoginPSW
import com.dratavia.abc.bean.User
import com.dratavia.module.basic.bean.MajorResources
import com.dratavia.module.basic.bean.PopUp
import com.dratavia.module.basic.bean.Result
import com.dratavia.module.basic.bean.SecretResult
import com.dratavia.module.basic.extension.formatTimestamp
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BasicApiService {

    /**
     * 激励弹窗
     */
    @GET("/course_v2/situation/encourage_info")
    suspend fun getEncourageInfo(): Result<EncourageInfo>

    /**
     * 根据手机号和密码登录
     */
    @GET("/course_v2/user/login/pw")
    suspend fun loginByPassword(@Query("phone") phone: String, @Query("pw") password: String,
                                @Query("countryCode") countryCode: String): Result<LoginPSW>


    @GET("/course_v2/course/page/mycourse/levelConfigs/v2")
    suspend fun getLevelConfigs(): Result<MajorResources>

    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path, while
     * the /course_v2 paths resolve from the host root.
     */
    @GET("course/live/get_secret")
    suspend fun getSecret(): SecretResult


    /**
     * maiden and newUser are sent as ints. cid defaults to an empty string, not null, so the query
     * still carries an empty cid parameter when it is omitted.
     */
    @GET("/course_v2/course/app/popUp")
    suspend fun appDialog(
        @Query("fromPage") fromPage: String,
        @Query("maiden") maiden: Int,
        @Query("newUser") newUser: Int, @Query("cid") cid: String = ""): Result<List<PopUp>>


    @GET("course/app/v3/user")
    suspend fun getUser(
    ): User

    /**
     * Declared with no return value, so callers get nothing back. type defaults to APP_buy.
     */
    @POST("pb_trace/cl.gif")
    suspend fun pbTrace(
        @Body body: JsonObject,
        @Query("type") type: String = "APP_buy"
    )



    /**
     * @param networkType  app 版本
     * @param from  是ipad还是iphone  APad  Aphone
     * @param device  手机型号
     */
    @POST("pb_monitor/cl.gif")
    suspend fun pbMonitor(
        @Query("type") type: String,
        @Query("time") time: String = System.currentTimeMillis().formatTimestamp(),
        @Query("networkType") networkType: String = AppSession.getNetworkType(),
        @Query("from") from: String = if (AppSession.isPad()) "APad" else "Aphone",
        @Query("device") device: String = "${Build.BRAND}-${Build.MODEL}",
        @Query("systemVersion") systemVersion: String = "${Build.VERSION.RELEASE}",
        @Query("productID") productID: String,
        @Query("cid") cid: String,
        @Query("drataviaID") drataviaID: String = AppSession.getDrataviaId(),
        @Body body: Any,
    ): Any?

    /** An error report: its source, message and the stack (with any detail) as the body. */
    @POST("pb_monitor/cl.gif")
    suspend fun pbMonitor(
        @Query("type") type: String,
        @Query("source") source: String,
        @Query("msg") msg: String,
        @Query("time") time: String = System.currentTimeMillis().formatTimestamp(),
        @Query("networkType") networkType: String = AppSession.getNetworkType(),
        @Query("from") from: String = if (AppSession.isPad()) "APad" else "Aphone",
        @Query("device") device: String = "${Build.BRAND}-${Build.MODEL}",
        @Query("drataviaID") drataviaID: String = AppSession.getDrataviaId(),
        @Body stack: Any,
    ): Any?
}
