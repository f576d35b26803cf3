/*
 * Holds the state of a phone login screen: the selected Country, read from the "login" download
 * cache at creation, and the country list fetched on demand. Each suspend action reads the
 * country's phone and code, calls LoginApiClient.api and maps the response through toServerResult.
 * Failures become a toast plus null or false. withCountry writes a given phone into the country
 * and, once its block returns without throwing, saves the country back to the cache. Actions that
 * use !! on country.value need the init load to have posted first; otherwise the NPE is caught and
 * shown as a toast.
 */
package com.dratavia.module.login

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.toast
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.bean.Result
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.toJsonString
import com.dratavia.module.login.bean.Country
import com.dratavia.module.login.bean.LoginCountryItem
import com.dratavia.module.login.bean.LoginResult

class LoginViewModel : BaseViewModel() {

    val countryItems = MutableLiveData<List<LoginCountryItem>>()
    val flagPairs = MutableLiveData<Pair<Boolean, Boolean>>()
    val flagArray = MutableLiveData<Array<Boolean>>()
    /**
     * withCountry changes this Country in place without posting it. selectCountry posts the same
     * instance after changing it.
     */
    val country = MutableLiveData<Country>()

    init {
        launch {
            val cache = DownloadRepository.instance?.getCache("login", "country")?.value
            val cached = cache?.let { AppSession.getGson().fromJson(it, Country::class.java) }
            // Falls back to a built-in Country when there is no repository, no cache entry or no
            // cached value.
            country.postValue(cached ?: Country("^(\\+?86)?(1[3-9])\\d{9}$", "中国", "86", ""))
        }
    }

    suspend fun loginBySms(verifyData: Any?, code: String, loginType: Int): LoginResult? {
        return try {
            // loginType 1 is sent as 0 and any other value as 1. A null verifyData is also sent as
            // an empty string.
            val response = LoginApiClient.api.registerThirdParty(verifyData, verifyData?.toString() ?: "",
                country.value?.phone!!, country.value?.code!!, if(loginType == 1) 0 else 1, code)
            response.toServerResult()
        } catch (e: Throwable) {
            e.printStackTrace()
            toast(e.chinese("验证失败，请重试"))
            null
        }
    }

    /**
     * Runs [block] with the selected country, after setting [phone] on it if given,
     * and then stores the country.
     */
    private suspend fun withCountry(phone: String?, block: suspend (Country) -> Unit) {
        val c = country.value
        if (c != null) {
            if (phone != null) {
                // The phone is set before block runs, so the request uses the new number and the
                // cache stores it.
                c.phone = phone
            }
            block(c)
            // This is reached only if block did not throw, so a failed request leaves the cache
            // unchanged.
            DownloadRepository.instance?.saveCacheSuspend("login", c.toJsonString(), "country")
        }
    }

    suspend fun sendRegisterCode(newPwd: String, code: String): Boolean {
        return try {
            // Returning false from inside the try means a missing country gives no toast.
            val c = country.value ?: return false
            val response = LoginApiClient.api.resetPassword(
                c.phone,
                c.code,
                code,
                newPwd
            )
            // This bypasses toServerResult. Any code other than 200, including 499, gives false
            // with no toast and leaves the login state untouched.
            if (response.code == 200) {
                true
            } else false
        } catch (e: Throwable) {
            toast(e.chinese())
            false
        }
    }

    suspend fun sendMessageCode(phone: String? = null): Boolean {
        return try {
            if (phone != null) {
                val c = country.value
                // Checking before withCountry keeps a rejected number out of both the country and
                // the cache.
                if (c != null && !c.matchesCountry(phone)) {
                    throw BasicException("请输入正确的手机号")
                }
            }
            withCountry(phone) {
                // A non-200, non-499 code throws and ends in false. A 499 returns null here, so
                // the method still returns true.
                LoginApiClient.api.sendMessageCode(it.phone, it.code).toServerResult()
            }
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            toast(e.chinese())
            false
        }
    }

    suspend fun loginByMessageCode(token: String): LoginResult? {
        return try {
            LoginApiClient.api.loginByMessageCode(
                country.value?.phone!!,
                country.value?.code!!,
                token
            ).toServerResult {
                //Login success
                BaseApplication.context.sendMTAEvent(if(AppSession.isPad()) "login_pad" else "login_phone",
                    "login_code_cross" to "login_code_cross"
                )
            }
        } catch (e: Throwable) {
            toast(e.chinese())
            null
        }
    }

    suspend fun verifyMessageCode(code: String): Boolean {
        var ret = false
        try {
            try {
                LoginApiClient.api.checkMessageCode(
                    country.value?.phone!!,
                    country.value?.code!!,
                    code
                ).toServerResult {
                    BaseApplication.context.sendMTAEvent(if(AppSession.isPad()) "login_pad" else "login_phone",
                        "find_phone_cross" to "find_phone_cross"
                    )
                    // ret becomes true only on a 200 response. A 499 yields null without throwing,
                    // so the method returns false with no toast.
                    ret = true
                }
            } catch (e: Throwable) {
                toast(e.chinese())
            }
        } catch (e: Throwable) {
            // a failure while reporting the error leaves the result false
        }
        return ret
    }

    suspend fun loginByPassword(phone: String, pwd: String): LoginResult? {
        //Login button click
        BaseApplication.context.sendMTAEvent(if(AppSession.isPad()) "login_pad" else "login_phone",
            "login_psd_btn" to "login_psd_btn"
        )
        // The lambda passed to withCountry cannot return a value, so the result is carried out
        // through this variable.
        var ret: LoginResult? = null
        try {
            withCountry(phone) {
                // The phone argument is sent directly, with the dialing code from the stored
                // country.
                LoginApiClient.api.loginByPassword(phone, pwd,
                    it.code
                ).toServerResult()?.also { loginState ->
                    ret = loginState
                }
            }
        } catch (e: Throwable) {
            toast(e.chinese())
        }
        return ret
    }

    suspend fun sendSmsCode(
        verifyData: Any?,
        phone: String,
        loginType: Int
    ): Boolean {
        return try {
            withCountry(phone) { c ->
                LoginApiClient.api.checkPhoneRegistered(verifyData, c.phone,
                    c.code, if(loginType == 1) 0 else 1, verifyData?.toString())
                    .toServerResult {
                        // The code is sent only after the registration check returns 200. If this
                        // send fails, its exception leaves withCountry, so the country is not
                        // cached and false is returned.
                        LoginApiClient.api.sendMessageCode(c.phone, c.code).toServerResult()
                    }
            }
            true
        } catch (e: Throwable) {
            toast(e.chinese("验证码获取失败，请重试"))
            false
        }
    }

    fun loadCountries(view: View?) {
        // The list is fetched at most once and only when a view can show the loading state.
        if (countryItems.value == null && view != null) {
            view.netLoading {
                // This is checked again inside the loading block because postValue is
                // asynchronous, so a fetch already in flight may have filled the list.
                if (countryItems.value == null) {
                    LoginApiClient.api.fetchCountryCodes().toServerResult()?.let { zones ->
                        zones.items?.let {
                            countryItems.postValue(it)
                        }
                    }
                }
            }
        }
    }

    fun selectCountry(item: LoginCountryItem) {
        // This keeps the current phone. If no country is set, null is posted. The change reaches
        // the cache only on the next withCountry call.
        this.country.postValue(this.country.value?.apply {
            this.country = item.country
            this.code = item.code
            this.preg = item.preg
        })
    }

    private fun toast(msg: String) = msg.toast()
}

/**
 * Returns the data of a 200 response after passing it to [onSuccess]. A 499 response
 * ends the current login and gives null; any other code throws with the server's message.
 */
private inline fun <T> Result<T>.toServerResult(onSuccess: (T?) -> Unit = {}): T? {
    return when (code) {
        200 -> {
            val result = data
            onSuccess(result)
            result
        }
        499 -> {
            // This resets only while logged in, so repeated 499 responses clear the session and
            // post index 0 to BasicState.currentIndex once.
            if (AppSession.isLogin()) {
                AppSession.setLogin(false)
                BasicState.currentIndex.postValue(0)
            }
            null
        }
        else -> throw BasicException(msg ?: "服务器异常")
    }
}
