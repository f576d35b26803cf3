/*
 * Holds process-wide settings. Most properties are read once from PreferenceHelper when the object
 * is first touched, and their setters write each new value back. lowImageSetting and eyeTime are
 * instead loaded on their first get, using null and -1 as markers meaning not yet loaded. It also
 * exposes the API client, two asset typefaces and a combined user request.
 */
package com.dratavia.core

import android.graphics.Typeface
import android.os.Build
import com.orhanobut.logger.Logger
import com.dratavia.abc.api.ApiClient
import com.dratavia.abc.bean.Template
import com.dratavia.abc.bean.User
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.application.BaseApplication
import io.reactivex.Observable

object AppSettings {

/**
 * Null means not yet loaded. Setting null clears only the in-memory value, so the next get reloads
 * the stored one (default false).
 */
var lowImageSetting: Boolean? = null
    get() {
        if (field == null) {
            field = PreferenceHelper.getBoolean("set_lowimg", false)
        }
        return field
    }
    set(v) {
        field = v
        if (field != null) {
            PreferenceHelper.putBoolean("set_lowimg", v!!)
        }
    }

var currentTemplate: Template? = null

var lessonSelected = false

var teacherMode = false

var subtitleEnabled = false

private var phone = PreferenceHelper.getString("phone") ?: ""

private var isFirstOpen = PreferenceHelper.getBoolean("isFirstOpen", true)

var shownBeginGuide = PreferenceHelper.getBoolean("shownBeginGuide3", true)
    set(value) {
        field = value
        PreferenceHelper.putBoolean("shownBeginGuide3", value)
    }

private var isToMain = PreferenceHelper.getBoolean("isToMain", false)

val api = ApiClient.instance.api

/**
 * Both typefaces are loaded when the object is initialized, so BaseApplication.context must
 * already be set.
 */
val boldTypeface = Typeface.createFromAsset(BaseApplication.context.getAssets(), "fonts/VisbyRoundCF-DemiBold.otf")

val mediumTypeface = Typeface.createFromAsset(BaseApplication.context.getAssets(), "fonts/VisbyRoundCF-Medium.otf")

/**
 * zip waits for both requests and emits one User carrying the encourage data. If either request
 * fails, the combined stream fails.
 */
fun fetchUserWithEncourage(): Observable<User> {
    return Observable.zip(api.getUser(), api.getEncourageInfo(), UserEncourageMerger())
}

private val cacheTimeSeconds: Long = 60

val manufacturer = Build.MANUFACTURER.toLowerCase()

val romBrands = arrayListOf("xiaomi", "oppo", "vivo", "lenovo", "meizu", "huawei")

/**
 * -1 marks not loaded; on the first get it is replaced by the stored value, which defaults to 5.
 */
var eyeTime = -1
    get() {
        if (field == -1) {
            field = PreferenceHelper.getInt("eye_time", 5)
        }
        return field
    }
    set(value) {
        field = value
        PreferenceHelper.putInt("eye_time", value)
    }

val eyeTimeLabels = arrayOf("关闭", "20分钟", "30分钟", "40分钟", "50分钟", "60分钟")
/**
 * Parallel to eyeTimeLabels by index: index 0 pairs with value 0, and index 2 pairs with value 30.
 */
val eyeTimeValues = arrayOf(0, 20, 30, 40, 50, 60)

val activityNames = arrayOf("X5WebActivity", "RoomActivity", "LoginActivity", "SimpleVideoActivity", "LoginStartActivity", "EnvCheckActivity")

var screenRecordEnabled: Boolean = PreferenceHelper.getBoolean("isScreenRecord", true)
    set(t) {
        field = t
        Logger.i("保存变量信息isScreenRecord: $t")
        PreferenceHelper.putBoolean("isScreenRecord", t)
        // Turning recording on also stores 0 under cocos_recode_type_5 when that key is missing
        // (read as -1) or negative.
        if (t && PreferenceHelper.getInt("cocos_recode_type_5", -1) < 0) {
            PreferenceHelper.putInt("cocos_recode_type_5", 0)
        }
    }

var musicEnabled = PreferenceHelper.getBoolean("set_music", true)
    set(u) {
        field = u
        PreferenceHelper.putBoolean("set_music", u)
    }

var assetBaseUrl = "file:///android_asset/assets/"
    private set

var userText: String = ""

var lastParentTime = PreferenceHelper.getLong("last_parent_time", 0)
    set(x) {
        field = x
        PreferenceHelper.putLong("last_parent_time", x)
    }
}
