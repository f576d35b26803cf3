/*
 * Holds the app's process-wide session state in a singleton and mirrors most values into
 * PreferenceHelper so they survive restarts, while tempToken, userType, mode and isDebug live only
 * in memory. Getters return cached fields, and setters update the field and, for persisted values,
 * write the same preference key that was read at initialization. Token and user changes are also
 * posted to LiveData so observers can react to login and logout. Properties initialize top to
 * bottom, so the LiveData fields start from the token and user already loaded, and existFlag is
 * read under the drataviaId loaded at startup.
 */
package com.dratavia.core

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.dratavia.abc.bean.User
import com.dratavia.abc.utils.DeviceIdUtils
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.cos.NetworkHelper
import com.dratavia.module.basic.extension.BasicException

object AppSession {

    /**
     * Kept in memory only and checked before the saved token, so it can override the session
     * without touching preferences.
     */
    private var tempToken = ""

    /**
     * Volatile so a token written on one thread is seen by reads on other threads.
     */
    @Volatile
    private var token: String = PreferenceHelper.getString("token")


    private var drataviaId: String = PreferenceHelper.getString("putaoid")

    private var userType: String = "0"

    private val deviceId = DeviceIdUtils.getDeviceId()

    private var networkType: String = NetworkHelper.getNetworkType(BaseApplication.context)

    private var channel: String = PreferenceHelper.getString("channel")

    private var isPad: Boolean = PreferenceHelper.getBoolean("is_pad", false)



    fun getTempToken(): String {
        return tempToken
    }

    fun setTempToken(value: String) {
        tempToken = value
    }

    /**
     * The temp token wins whenever it is non-empty. For example, temp "t1" with saved "s9" yields
     * "t1", and clearing the temp token falls back to "s9".
     */
    fun getActiveToken(): String {
        if (tempToken.isNotEmpty()) return tempToken
        return token
    }

    fun setToken(value: String) {
        token = value
        PreferenceHelper.putString("token", value)
        // postValue hands the change to the main thread, so it can be called off the main thread,
        // but observers see only the latest of several quick posts.
        tokenLiveData.postValue(value)
    }

    fun getDrataviaId(): String {
        return drataviaId
    }

    fun setDrataviaId(value: String) {
        drataviaId = value
        PreferenceHelper.putString("putaoid", value)
    }

    fun getUserType(): String {
        return userType
    }

    fun setUserType(value: String) {
        userType = value
    }

    fun getDeviceId(): String {
        return deviceId
    }

    fun setNetworkType(value: String) {
        networkType = value
    }

    fun getNetworkType(): String {
        return networkType
    }

    fun setChannel(value: String) {
        // A value with no digit at all is replaced by "299", so "wx" becomes "299" while "a1" is
        // kept as is. The stored result is what later reads return.
        channel = (value.all {
            it !in '0'..'9'
        }).let { if (it) "299" else value }
        PreferenceHelper.putString("channel", channel)
    }

    fun getChannel(): String {
        return channel
    }

    fun setPad(value: Boolean) {
        isPad = value
        PreferenceHelper.putBoolean("is_pad", isPad)
    }

    fun isPad(): Boolean {
        return isPad
    }

    fun getDeviceType(): String {
        return if (isPad) "android_pad" else "android"
    }

    private var isDebug: Boolean = false

    fun isDebug(): Boolean {
        return isDebug
    }

    private val gson = Gson()

    fun getGson() = gson

    private var user: User? = null

    /**
     * Loads lazily from the saved JSON on first access; a null or empty string leaves user null.
     */
    fun getUser(): User? {
        if (user == null) {
            PreferenceHelper.getString("userInfo").let {
                if (it?.isNotEmpty() == true) {
                    user = gson.fromJson(it, User::class.java)
                }
            }
        }
        return user
    }

    fun setUser(value: User?) {
        user = value
        userLiveData.postValue(value)
        // Clearing writes an empty string, which getUser treats as no saved user.
        PreferenceHelper.putString("userInfo", if (value == null) "" else gson.toJson(value))
    }

    private val userLiveData: MutableLiveData<User?> = MutableLiveData(getUser())

    fun getUserLiveData(): MutableLiveData<User?> = userLiveData

    private val tokenLiveData: MutableLiveData<String> = MutableLiveData(getActiveToken())

    fun getTokenLiveData(): MutableLiveData<String> = tokenLiveData

    /**
     * Logged in means some token is active, either the temp one or the saved one.
     */
    fun isLogin(): Boolean {
        return getActiveToken().isNotEmpty()
    }

    /**
     * Only logout is supported, and passing true throws. Logout clears the id, the saved token,
     * the temp token and the user, each persisted or posted through its own setter.
     */
    fun setLogin(value: Boolean) {
        if (value) {
            throw BasicException("not support set isLogin true")
        }
        setDrataviaId("")
        setToken("")
        tempToken = ""
        setUser(null)
    }

    private var mode = 1

    fun setMode(value: Int) {
        mode = value
    }

    fun getMode(): Int {
        return mode
    }

    /**
     * Keyed per drataviaId using the id loaded at startup; setExistFlag writes under whatever id
     * is current at that moment.
     */
    private var existFlag = PreferenceHelper.getInt("isExist_$drataviaId", 0)

    fun getExistFlag(): Int {
      return existFlag
    }

    fun setExistFlag(value: Int) {
        existFlag = value
        PreferenceHelper.putInt("isExist_$drataviaId", existFlag)
    }

    private var loginPassword = PreferenceHelper.getBoolean("login_password", false)


    fun isLoginPassword(): Boolean {
        return loginPassword
    }

    fun setLoginPassword(value: Boolean) {
        loginPassword = value
        PreferenceHelper.putBoolean("login_password", value)
    }

    private var policyInitialized =
        PreferenceHelper.getBoolean("policyHasInit", false)

    fun isPolicyInitialized(): Boolean {
        return policyInitialized
    }

    fun setPolicyInitialized(value: Boolean) {
        policyInitialized = value
        PreferenceHelper.putBoolean("policyHasInit", value)
    }
}
