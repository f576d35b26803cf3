package com.dratavia.abc.wechat

import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.bean.Result
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * WeChat account binding: the OAuth code is exchanged for an access token at WeChat, then the
 * token is bound to (or the binding removed from) the logged-in account.
 */
object WechatApiClient {
    private val oauthApi by lazy { EventTracker.retrofit.create(OAuthApi::class.java) }
    private val wechatService by lazy { EventTracker.retrofit.create(WechatApi::class.java) }

    fun getOAuthApi() = OAuth

    fun getWechatApi(): WechatApi = wechatService

    object OAuth {
        /**
         * Null when WeChat refuses the code; the bind call then fails with the server's message.
         */
        suspend fun getAccessToken(code: String): String? =
            oauthApi.accessToken(WechatApplication.APP_ID, APP_SECRET, code).access_token
    }

    interface OAuthApi {
        @GET("https://api.weixin.qq.com/sns/oauth2/access_token")
        suspend fun accessToken(
            @Query("appid") appid: String,
            @Query("secret") secret: String,
            @Query("code") code: String,
            @Query("grant_type") grantType: String = "authorization_code"
        ): AccessToken
    }

    data class AccessToken(val access_token: String?, val openid: String?)

    interface WechatApi {
        @GET("course_v2/user/wechat/bind")
        suspend fun bindWechat(@Query("access_token") token: String?): Result<Any>

        @GET("course_v2/user/wechat/unbind")
        suspend fun unbindWechat(): Result<Any>
    }

    private const val APP_SECRET = "YOUR_WECHAT_APP_SECRET"
}
