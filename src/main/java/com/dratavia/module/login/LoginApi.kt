/*
 * Retrofit service for the login module's server calls: checking a phone, third-party
 * registration, Huawei and token login, password and message-code login, sending and checking
 * message codes, password reset, and fetching country codes and the audit control. Every method is
 * a suspend function that returns the shared Result wrapper. Most arguments go out as query
 * parameters, and the POST calls also carry a token object as the request body.
 */
package com.dratavia.module.login

import com.dratavia.module.basic.bean.Result
import com.dratavia.module.login.bean.LoginControl
import com.dratavia.module.login.bean.LoginCountry
import com.dratavia.module.login.bean.LoginResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LoginApi {

    /**
     * The token goes in the request body, while phone, countryCode, channel and code go in the
     * query string.
     */
    @POST("/course_v2/user/phone/check")
    suspend fun checkPhoneRegistered(@Body token: Any?, @Query("phone") phone: String, @Query("countryCode") code: String, @Query("channel") type: Int,
                                     @Query("code") deviceId: String?): Result<Any>

    //第三方登录
    @POST("/course_v2/user/reg/third")
    suspend fun registerThirdParty(@Body token: Any?, @Query("code") accessToken: String, @Query("phone") phone: String, @Query("countryCode") code: String,
                                   @Query("channel") type: Int,  @Query("vcode") messageCode: String): Result<LoginResult>

    @POST("course_v2/user/login/hw")
    suspend fun loginHuawei(@Body token: Any, @Query("code") phone: String?) : Result<LoginResult>

    @GET("/course_v2/user/password/reset")
    suspend fun resetPassword(@Query("phone") phone: String, @Query("countryCode") code: String, @Query("vcode") msgCode: String,
                              @Query("pw") newPassword: String): Result<Any>

    @GET("/course_v2/user/login/messageCode")
    suspend fun loginByMessageCode(@Query("phone") phone: String, @Query("countryCode") code: String,
                                   @Query("vcode")  messageCode: String): Result<LoginResult>

    /**
     * This call only asks the server for a message code; the four methods with a vcode parameter
     * send such a code back.
     */
    @GET("/course_v2/user/messageCode")
    suspend fun sendMessageCode(@Query("phone") phone: String, @Query("countryCode") code: String): Result<Any>

    @GET("/course_v2/user/country/codes")
    suspend fun fetchCountryCodes(): Result<LoginCountry>

    @GET("/course_v2/user/login/pw")
    suspend fun loginByPassword(@Query("phone") phone: String, @Query("pw") password: String,
                                @Query("countryCode") countryCode: String): Result<LoginResult>

    /**
     * packageType defaults to "huawei", so a caller passing only the access token sends that
     * value.
     */
    @GET("/course_v2/user/login/phoneVerification")
    suspend fun loginAuth(@Query("access_token") accessToken: String?,
                          @Query("packageType") packageType: String = "huawei"): Result<LoginResult>

    /**
     * LoginApplication stores the data of this result in its companion control.
     */
    @GET("/course_v2/course/vesion/control/audit")
    suspend fun fetchAuditControl(): Result<LoginControl>

    @GET("/course_v2/user/messageCode/check")
    suspend fun checkMessageCode(@Query("phone") phone: String, @Query("countryCode") code: String,
                                 @Query("vcode") messageCode: String): Result<Any>
}
