/*
 * Declares the app's HTTP endpoints as a Retrofit service interface, from which ApiClient builds
 * the working implementation. Each call turns its arguments into query parameters through @Query,
 * and a few POST methods also send a body through @Body. Methods that return Observable run
 * through the RxJava2 call adapter and emit the parsed response once. Suspend methods return the
 * parsed body directly and throw when the call fails. Some defaults read AppSession, AppSettings
 * or Build at the moment of the call. Paths that start with "/" resolve from the host root, and
 * the others resolve from the base URL's path.
 */
package com.dratavia.abc.api

import android.os.Build

import com.dratavia.abc.bean.DeviceData
import com.dratavia.abc.bean.EncourageInfo
import com.dratavia.abc.bean.KidName
import com.dratavia.abc.bean.LessonVideos
import com.dratavia.abc.bean.LoginResult
import com.dratavia.abc.bean.LoginVerify
import com.dratavia.abc.bean.MedalInfos
import com.dratavia.abc.bean.NetResult
import com.dratavia.abc.bean.NotCare
import com.dratavia.abc.bean.PauseButtonResult
import com.dratavia.abc.bean.SettingInfo
import com.dratavia.abc.bean.Template
import com.dratavia.abc.bean.TrialLessonResult
import com.dratavia.abc.bean.User
import com.dratavia.abc.bean.UserLevel
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.abc.extensions.formatDate
import com.dratavia.module.basic.bean.Result

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface Api {

    // 获取用户信息
    @GET("course/app/v3/user")
    fun getUser(): Observable<User>

    // 设置开始课程暂停操作的参数
    @GET("course/app/pause_button")
    fun updatePauseButton(@Query("value") value: Int): Observable<PauseButtonResult>

    // 添加宝贝
    @GET("course/app/add_user")
    fun addUser(@Query("gender") gender: Int,
                @Query("photoUrl") headPortrait: String,
                @Query("enName") enName: String,
                @Query("birth") birth: String): Observable<NotCare>


    /**
     * The path has no leading slash, so it is appended to the base URL's path. As a suspend method
     * it returns LessonVideos itself, and a network error or a non-2xx status is thrown rather
     * than emitted.
     */
    @GET("course/app/v2/lesson/video/list")
    suspend fun getLessonVideoList(@Query("cid") cid: String, @Query("length") length: Int): LessonVideos

    /**
     * Takes no arguments; the Observable emits one KidName and then completes, or signals onError.
     */
    @GET("course/app/kid_names/v2")
    fun getKidNames(): Observable<KidName>

    /**
     * The reply comes wrapped in NetResult, so the caller reads the envelope itself; the Int level
     * is sent as its decimal text.
     */
    @GET("course/order/app/openCourse")
    fun openCourse(@Query("level") level: Int): Observable<NetResult<Any>>

    /**
     * The leading slash makes this path start at the host root and drops any path in the base URL;
     * Retrofit URL-encodes info before sending it.
     */
    @GET("/course_v2/course/trial/userTrialLesson")
    fun getUserTrialLesson(@Query("info") info: String): Observable<TrialLessonResult>

    // 设置密码
    @GET("/course_v2/user/password/set")
    suspend fun setPassword(@Query("phone") phone: String,
                    @Query("countryCode") countryCode: String,
                    @Query("vcode") vcode: String,
                    @Query("pw") pw: String): Result<Any>

    // 设备激活
    @GET("/course_v2/activities/activate")
    suspend fun activateAd2(@Query("openudid") openudid: String = AppSession.getDeviceId(),
                               @Query("type") type: Int,
                               @Query("imei") imei: String = "",
                               @Query("androidid") androidid: String = "",
                               @Query("oaid") oaid : String = AppSettings.userText): Result<Any>

    // 获取设备列表
    @GET("/course_v2/user/devices")
    suspend fun getDevices(): Result<DeviceData>

    // 登陆请求验证码
    @GET("/course_v2/user/messageCode")
    suspend fun requestMessageCode(@Query("phone") phone: String,
                                   @Query("countryCode") countryCode: String): Result<Any>

    // 解除绑定
    @GET("/course_v2/user/unBindDevice")
    suspend fun unBindDevice(@Query("unBindUuid") unBindUuid: String): Result<Any>

    /**
     * Sends a bare request with no parameters; the Result payload is typed Any, so its content is
     * not read into a specific type here.
     */
    @GET("course/app/keep_alive")
    suspend fun keepAlive(): Result<Any>

    /**
     * When the caller leaves out the last argument, Kotlin supplies 1, which is sent under the key
     * useReplay even though the Kotlin parameter is named userReplay. startTime is sent as a Long
     * under starttime.
     */
    @GET("course/app/lesson/finish")
    fun lessonFinish(@Query("cid") cid: String, @Query("stars") stars: Int, @Query("starttime") startTime: Long,
                     @Query("version") version: String, @Query("integrals") integrals: Int, @Query("useReplay") userReplay: Int = 1): Observable<Any>

    /**
     * 发送打星数据
     * @param useReplay 默认为 1
     * @param authRecord 默认按 AppSettings.screenRecordEnabled 取 1 或 0
     */
    @GET("course/app/lesson/situation2")
    fun sendSituation2(@Query("cid") cid: String, @Query("stars") stars: Int, @Query("beginTime") beginTime: Long,
                       @Query("device") device: String, @Query("isFinished") isFinished: Int,
                       @Query("score") score: Int, @Query("duration") duration: Int,
                       @Query("action") action: String, @Query("systemVersion") systemVersion: String,
                       @Query("starttime") startTime: Long,
                       @Query("useReplay") useReplay: Int = 1,
                       @Query("lastPage") lastPage: Int,
                       @Query("auth_record") authRecord: Int = if (AppSettings.screenRecordEnabled) 1 else 0): Observable<Any>

    /**
     * startTime is a Long here, unlike genReport below, which sends the same starttime key as a
     * String.
     */
    @GET("course/app/lesson/start")
    fun startLesson(@Query("cid") cid: String, @Query("starttime") startTime: Long): Observable<LoginVerify>

    /**
     * startTime is typed String, so the caller must format it; Retrofit only calls toString on it.
     */
    @GET("course/app/lesson/gen_report")
    fun genReport(@Query("cid") cid: String, @Query("starttime") startTime: String, @Query("integrals") integrals: Int): Observable<NotCare>

    // 登陆
    @GET("course/auth/v2/login_phone")
    suspend fun loginByPhone(@Query("phone") phone: String, @Query("vcode") vcode: String, @Query("country_code") countryCode: String,
                             @Query("source") source: String): LoginResult

    /**获取模板信息*/
    @GET("course/auth/template_info")
    fun getTemplateInfo(@Query("appVersion") version: String): Observable<Template>

    /**
     * Uses the same path and query as getTemplateInfo. This variant suspends and returns Template
     * directly instead of an Observable, so the caller chooses one by threading style.
     */
    @GET("course/auth/template_info")
    suspend fun getTemplateInfoSuspend(@Query("appVersion") version: String): Template

    /**Rx 方式接口*/
    @GET("course/auth/instruction_finished")
    fun markInstructionFinished(@Query("instructionID") instructionId: Long): Observable<NetResult<Any>>

    /** 应用自检上报*/
    @GET("/course_v2/activities/deviceCheck")
    fun reportDeviceCheck(@Query("beginTime") beginTime: Long, @Query("speedCdn") cdnSpeed: Float, @Query("speedCos") cosSpeed: Float,
                          @Query("audioPlay") audioPlay: Int, @Query("micCapture") micCapture: Int, @Query("camCapture") camCapture: Int, @Query("repType") repType: Int): Observable<Any>

    /**
     * @param fbType 反馈类型
     * @param actionType 反馈内容
     * @param score 分数
     * @param answer 拟题答案
     * @param startTime 开始答题时间
     * @param pageNum 当前着陆页
     * @param roundNum 当前着陆页轮次
     * @param answerSoundUrl 口语录音地址
     */
    @POST("course_v2/situation/report_record")
    fun sendReportRecord(@Query("cid") cid: String, @Query("actionType") actionType: String,
                         @Query("fbType") fbType: String, @Query("score") score: Float,
                         @Query("actionId") actionId: String, @Query("startTime") startTime: Long,
                         @Query("pageNum") pageNum: Int, @Query("roundNum") roundNum: Int,
                         @Query("answer") answer: String, @Query("answerTime") answerTime: Long,
                         @Query("answerSoundUrl") answerSoundUrl: String, @Body bodyParams: okhttp3.RequestBody): Observable<Any>

    /**
     * Takes no arguments; the SettingInfo arrives inside a NetResult envelope that the caller
     * unpacks.
     */
    @GET("/course_v2/course/settingPage/settingV2")
    fun getSettingPage(): Observable<NetResult<SettingInfo>>

    /**
     * 初始化获取鼓励化奖杯数据
     * @param startTime:开始答题的时间
     * @param lastPage:派发档位
     */
    @GET("/course_v2/situation/encourage_init")
    fun getEncourageInit(@Query("cid") cid: String,
                         @Query("startTime") startTime: Long,
                         @Query("lastPage") lastPage: Int): Observable<NetResult<MedalInfos>>

    /**
     * 调用鼓励化接口时返回奖杯数据
     * @param actionId:答题id
     * @param score 分数
     * @param pageNum:着陆页
     * @param roundNum:轮次
     * @param answer:答题
     */
    @POST("/course_v2/situation/encourage_record")
    fun sendEncourageRecord(@Query("cid") cid: String,
                            @Query("startTime") startTime: Long,
                            @Query("actionId") actionId: String,
                            @Query("actionType") actionType: String,
                            @Query("score") score: String,
                            @Query("pageNum") pageNum: Int,
                            @Query("roundNum") roundNum: Int,
                            @Query("answer") answer: String,
                            @Query("integrals") integrals: Int,
                            @Query("fbType") fbType: String): Observable<NetResult<MedalInfos>>

    /**
     * Unlike getEncourageInit and sendEncourageRecord, it sends no cid or startTime, and its
     * payload is EncourageInfo rather than MedalInfos.
     */
    @GET("/course_v2/situation/encourage_info")
    fun getEncourageInfo(): Observable<NetResult<EncourageInfo>>
    /**
     * comment is sent in the query string rather than a body, so Retrofit URL-encodes it and its
     * length adds to the URL. The reply is parsed as LoginVerify, the same type that startLesson
     * returns.
     */
    @GET("course/app/lesson/feedback")
    fun submitLessonFeedback(@Query("cid") cid: String,
                             @Query("comment") comment: String, @Query("score") score: Int): Observable<LoginVerify>

    // 获取用户等级
    @GET("course/order/app/defaultLevel")
    fun getDefaultLevel(): Observable<NetResult<UserLevel>>

    /**
     * A suspend call with no parameters; failures come back as thrown exceptions, so the caller
     * must catch them.
     */
    @GET("/course_v2/user/closeUser")
    suspend fun closeUser():Result<Any>


    /**
     * Every argument is required, because none has a default. Retrofit turns each Float and Int
     * into text with toString, so 1.5f is sent as 1.5, and each Kotlin parameter name matches its
     * query key. The RequestBody is sent as given, with its own media type, alongside the query
     * string.
     */
    @POST("pb/cl.gif")
    fun reportPbAnswer(
            @Query("actionID") actionID: String,
            @Query("answer") answer: String,
            @Query("asr_function") asr_function:String,
            @Query("cost") cost: Float,
            @Query("courseID") courseID: String,
            @Query("isASRFinished") isASRFinished: String,
            @Query("retryTimes") retryTimes: Int,
            @Query("score") score: String,
            @Query("uigs_productid") uigs_productid: String,
            @Query("uigs_t") uigs_t: String,
            @Query("uigs_type") uigs_type: String,
            @Query("uigs_uuid") uigs_uuid: String,
            @Query("wechatCost") wechatCost: Float ,
            @Query("starCount")starCount: Int,
            @Query("starSubjectCount")starSubjectCount: Int,
            @Query("yunzhishengCost")yunzhishengCost: Float,
            @Query("wechatSessionID")wechatSessionID: String,
            @Query("xunfeiCode")xunfeiCode: Int,
            @Query("speechServices")speechServices: String,
            @Query("networkJudgeCost") networkJudgeCost: Float,
            @Query("requestID") requestID: String,
            @Query("first_voice_recevied")first_voice_recevied: Float,
            @Query("ifly_eof") ifly_eof: Float,
            @Query("ifly_complated")ifly_complated: Float,
            @Query("dratavia_call_end")dratavia_call_end: Float,
            @Query("dratavia_completed")dratavia_completed: Float,
            @Query("judge_begin")judge_begin: Float,
            @Query("judge_completed")judge_completed: Float,
            @Query("judge_net_completed")judge_net_completed: Float,
            @Query("judge_net_begin")judge_net_begin: Float,
            @Query("wechat_completed")wechat_completed: Float,
            @Query("wechat_call_end")wechat_call_end: Float,
            @Body bodyParams: okhttp3.RequestBody): Observable<Any>

    /**
     * The GET form of pbRoomMonitor on the same path, with no defaults, so the caller supplies
     * every value, including time and device. The uid argument is sent under drataviaID, and the
     * reply is typed String rather than Any.
     */
    @GET("pb_monitor/cl.gif")
    fun getPbRoomMonitor(
            @Query("type") type :String,
            @Query("time") time :String,
            @Query("networkType") networkType :String,
            @Query("from") from: String,
            @Query("device")device :String,
            @Query("systemVersion")systemVersion :String,
            @Query("productID")productID :String,
            @Query("cid") cid :String,
            @Query("drataviaID") uid :String
    ):Observable<String>
    /**
     * Default values are evaluated on every call, so time is the moment of the call. A null
     * formatDate result becomes "". networkType defaults to AppSession.getNetworkType(). from is
     * "APad" or "Aphone". device is BRAND-MODEL joined with "-".
     */
    @POST("pb_monitor/cl.gif")
    fun pbRoomMonitor(
            @Query("type") type :String,
            @Query("time") time :String = System.currentTimeMillis().formatDate()?:"",
            @Query("networkType") networkType :String = AppSession.getNetworkType(),
            @Query("from") from: String = if(AppSession.isPad()) "APad" else "Aphone",
            @Query("device")device :String = Build.BRAND + "-" + Build.MODEL,
            @Query("systemVersion")systemVersion :String = Build.VERSION.RELEASE.toString(),
            @Query("productID")productID :String,
            @Query("cid") cid :String,
            @Query("drataviaID") uid :String = AppSession.getDrataviaId(),
            @Body bodyParams: Any
    ):Observable<Any>
}
