/*
 * Route-based navigation helpers. A string path is turned into an Activity class through
 * DrataviaRoute, an Intent is filled with typed extras by putArgs, and the activity is started
 * either directly or for a result. Result launches go through a headless EmptyFragment, which is
 * found or added under a fixed tag, using a request code redrawn at random until it is not a key
 * of activityResults. Login is opened by calling, through reflection, the class registered at
 * "login/login". On success, every module in BaseApplication.modules is notified before the
 * caller's callback runs.
 */
package com.dratavia.abc.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.dratavia.module.basic.FlagListener
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.route.DrataviaRoute
import java.io.Serializable
import java.util.Random

/**
 * One generator serves every request code; nextInt(65535) yields values from 0 to 65534.
 */
private val random = Random()

/**
 * Pending activity-result callbacks keyed by request code; new codes are drawn so they do not
 * clash with the keys held here.
 */
val activityResults = LinkedHashMap<Int, CallbackHolder<Intent>>()

val fragmentResults = LinkedHashMap<Int, CallbackHolder<Unit>>()

/**
 * 生成唯一 requestCode
 */
private fun <M : Map<Int, *>> generateUniqueKey(map: M): Int {
    var result: Int
    // Any draw already present as a key is discarded and drawn again, so the returned code is
    // absent from the map at the time of the call.
    do {
        result = random.nextInt(65535)
    } while (result in map.keys)
    return result
}

private fun findOrCreateEmptyFragment(fm: FragmentManager): EmptyFragment {
    // The fixed tag makes one fragment per FragmentManager serve every launch. The safe cast
    // yields null if some other fragment type holds the tag, and a new one is then added.
    var fragment = fm.findFragmentByTag("EmptyFragment") as? EmptyFragment
    if (fragment == null) {
        fragment = EmptyFragment()
        // Commits now, so the fragment is attached before it starts an activity. Allowing state
        // loss lets this run after the host saved its state. It is added without a container, so
        // other fragments stay in place.
        fm.beginTransaction().add(fragment, "EmptyFragment")
            .commitNowAllowingStateLoss()
    }
    return fragment
}

fun Activity._openLoginActivity(
    iLogin: FlagListener,
    isShowWeChatLogin: Boolean = true,
    isShowPasswordLogin: Boolean = false,
    isShowPatriarch: Boolean = false,
    openAppLinks: Boolean = false,
    isUcLogin: Boolean = false
) {
    // Calls the static open method, hence the null receiver, of the class registered for
    // "login/login". The parameter types must match exactly (Activity, five primitive booleans,
    // FlagListener), or getMethod throws NoSuchMethodException.
    DrataviaRoute.instance.getClazz("login/login")
        .getMethod(
            "open",
            Activity::class.java,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            FlagListener::class.java
        )
        .invoke(
            null,
            this,
            isShowWeChatLogin,
            isShowPasswordLogin,
            isShowPatriarch,
            openAppLinks,
            isUcLogin,
            iLogin
        )
}

fun Activity.openLogin(
    isShowWeChatLogin: Boolean = true,
    isShowPasswordLogin: Boolean = false,
    isShowPatriarch: Boolean = false,
    isAccountLogin: Boolean = false,
    openAppLinks: Boolean = false,
    isAddAccount: Boolean = false,
    isHuawei: Boolean = false,
    checkCourseAuth: Boolean = false,
    tokenInvalid: Boolean = false,
    clearTask: Boolean = false,
    success: (Boolean) -> Unit
) {
    // The sixth boolean handed over is isAccountLogin, which fills the isUcLogin slot of
    // _openLoginActivity.
    _openLoginActivity(object : FlagListener {
        override fun onStateChanged(isLogin: Boolean, is_new_member: Boolean) {
            // Modules get loginSuccess only when the login succeeded, and before success is
            // invoked. If modules is null, no module is told, but success still runs.
            if (isLogin)
                BaseApplication.modules?.let { application ->
                    application.forEach { module ->
                        module.loginSuccess(this@openLogin.application, is_new_member)
                    }
                }
            success.invoke(isLogin)
        }

    }, isShowWeChatLogin, isShowPasswordLogin, isShowPatriarch, openAppLinks, isAccountLogin)
    // Drops the screens below the login one, so none stays stacked under it.
    if (clearTask) finishAffinity()

}

fun Context.openWebActivity(
    url: String,
    isLandscape: Boolean,
    isFullScreen: Boolean = true
) {
    // The landscape flag is inverted into isPortrait, so isLandscape = true sends isPortrait =
    // false.
    startRouteActivity(
        "app/web",
        "url" to url,
        "isFullScreen" to isFullScreen,
        "isPortrait" to !isLandscape
    )
}

fun FragmentActivity.openWebActivityForResult(
    url: String,
    isLandscape: Boolean,
    isFullScreen: Boolean = true,
    options: Bundle? = null,
    animations: Pair<Int, Int>? = null,
    callback: (Intent) -> Unit = {}
): CallbackHolder<Intent> = startRouteActivityForResult(
    "app/web",
    "url" to url,
    "isFullScreen" to isFullScreen,
    "isPortrait" to !isLandscape,
    options = options,
    animations = animations,
    callback = callback
)

fun FragmentActivity.startWebForResult(
    url: String?,
    cid: String = "",
    landscape: Boolean = true,
    fullScreen: Boolean = true,
    immersive: Boolean = false,
    video: Boolean = false,
    needClose: Boolean = false,
    confirm: Boolean = false,
    compact: Boolean = false,
    left: Int = 0,
    callback: (Intent) -> Unit = {}
): CallbackHolder<Intent> = startRouteActivityForResult(
    "app/web",
    "url" to url,
    "cid" to cid,
    "isFullScreen" to (fullScreen || immersive),
    "isPortrait" to !landscape,
    "keepScreenOn" to video,
    callback = callback
)

///////////////////////////// 按照 Class -> path 方式跳转
fun FragmentActivity.startRouteActivityForResult(
    clazzName: String,
    vararg args: Pair<String, *>,
    options: Bundle? = null,
    animations: Pair<Int, Int>? = null,
    callback: (Intent) -> Unit = {}
): CallbackHolder<Intent> {
    val intent = Intent(this, DrataviaRoute.instance.getActivityClazz(clazzName))
    intent.putArgs(args)
    // The options extras are merged into the intent, and the same bundle is also passed on as
    // launch options below.
    options?.let {
        intent.putExtras(it)
    }
    val holder = CallbackHolder(callback)
    // The code is drawn and the fragment is looked up inside runOnMainThread, because fragment
    // transactions belong on the main thread. The holder is created beforehand, so it can be
    // returned to the caller here.
    BaseApplication.runOnMainThread {
        val requestCode = generateUniqueKey(activityResults)
        findOrCreateEmptyFragment(supportFragmentManager)
            .startActivityWithHolder(holder, requestCode, intent, options, animations)
    }
    return holder
}

/**
 * The reified type picks the target activity, and the launch goes through the host activity's
 * startActivityForResult below with no options or animations.
 */
inline fun <reified T : Activity> Fragment.startForResult(
    vararg args: Pair<String, Any?>,
    noinline callback: (Intent) -> Unit
): CallbackHolder<Intent> = requireActivity().startActivityForResult(
    Intent(requireContext(), T::class.java).putArgs(args),
    null,
    null,
    callback
)

fun FragmentActivity.buildRouteIntent(
    clazzName: String,
    vararg args: Pair<String, *>
): Intent {
    return Intent(
        this,
        DrataviaRoute.instance.getActivityClazz(clazzName)
    ).putArgs(args)
}

fun Context.startRouteActivity(name: String, vararg args: Pair<String, *>) {
    startActivity(
        Intent(
            this,
            DrataviaRoute.instance.getActivityClazz(name)
        ).putArgs(args)
    )
}

fun Intent.setArgs(vararg args: Pair<String, Any?>): Intent {
    return putArgs(args)
}

/////////////////////////////////// 核心逻辑
fun Intent.putArgs(args: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in args) {
        when (value) {
            // The cast picks the Serializable overload, so the key is stored with a null value
            // instead of being skipped.
            null -> putExtra(key, null as Serializable?)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is CharSequence -> putExtra(key, value)
            is String -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Char -> putExtra(key, value)
            is Short -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
            is Bundle -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is Array<*> -> when {
                // isArrayOf tests the array's component class, not its elements, so an Array<Any>
                // holding only strings still reaches the else branch and throws.
                value.isArrayOf<CharSequence>() -> putExtra(key, value)
                value.isArrayOf<String>() -> putExtra(key, value)
                value.isArrayOf<Parcelable>() -> putExtra(key, value)
                else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
            }
            is IntArray -> putExtra(key, value)
            is LongArray -> putExtra(key, value)
            is FloatArray -> putExtra(key, value)
            is DoubleArray -> putExtra(key, value)
            is CharArray -> putExtra(key, value)
            is ShortArray -> putExtra(key, value)
            is BooleanArray -> putExtra(key, value)
            else -> throw Exception("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
    return this
}

fun <F : FragmentActivity> F.startActivityForResult(
    intent: Intent,
    options: Bundle?,
    animations: Pair<Int, Int>?,
    callback: (Intent) -> Unit
): CallbackHolder<Intent> {
    // Unlike startRouteActivityForResult, the code is drawn on the calling thread, and the
    // fragment's startActivityForCallback creates and returns the holder.
    val key = generateUniqueKey(activityResults)
    return findOrCreateEmptyFragment(supportFragmentManager).startActivityForCallback(
        key,
        intent,
        options,
        animations,
        callback
    )
}
