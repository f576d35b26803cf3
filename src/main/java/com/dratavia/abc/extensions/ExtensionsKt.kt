/*
 * Top-level Kotlin extension helpers shared by screens: visibility toggles, Glide and animation
 * callbacks, layout lookup by class name, alert and loading dialogs, server result-code handling,
 * launching X5WebActivity, Rx subscription with toast error reporting, WebView JavaScript calls, a
 * short-lived no-voice tip overlay, and small formatting and file utilities. Most functions stand
 * alone. Global state is read and written through AppSession, AppSettings and BasicState.
 * showNoVoiceTip and dismissVoiceTip are linked by the view tag "tip", which the first sets and
 * both look up. subscribe only adds its Disposable to the caller's CompositeDisposable, so the
 * caller must dispose that bag.
 */
package com.dratavia.abc.extensions

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseActivity
import com.dratavia.core.R
import com.dratavia.core.SuperDialog
import com.dratavia.abc.bean.Template
import com.dratavia.abc.bean.UpdateInfo
import com.dratavia.abc.web.X5WebActivity
import com.dratavia.module.basic.BasicState
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Writes visibility only when it differs, so a view that is already GONE is left untouched.
 */
fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.visible() {
    if (this.visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
    }
}

/**
 * Picks between the two shared typefaces held in AppSettings: bold gives boldTypeface, otherwise
 * mediumTypeface.
 */
inline fun TextView.myTypeface(bold: Boolean) {
    typeface = if (bold)
        AppSettings.boldTypeface
    else
        AppSettings.mediumTypeface
}

/**
 * Makes the view visible first, then sets the text.
 */
fun TextView.visible(msg: String) {
    visible()
    text = msg
}

/**
 * Returns its argument so the call can sit inside a condition, e.g. if
 * (empty.visibleOrGone(list.isEmpty())) runs its branch only when the view was shown.
 */
fun View.visibleOrGone(visible: Boolean): Boolean {
    when {
        visible && this.visibility != View.VISIBLE -> this.visible()
        !visible && this.visibility != View.GONE -> this.gone()
    }
    return visible
}

/**
 * Hides with INVISIBLE, which keeps the view's layout space, unlike visibleOrGone.
 */
fun View.visibleOrInvisible(visible: Boolean) {
    when {
        visible && this.visibility != View.VISIBLE -> this.visible()
        !visible && this.visibility != View.INVISIBLE -> this.invisible()
    }
}

/**
 * Unlike gone and visible, this writes visibility unconditionally.
 */
fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.isGone(): Boolean {
    return this.visibility == View.GONE
}

/**
 * Loads the url into this view, cropped to a circle and cross-faded in, using the view's own
 * context for the Glide request.
 */
fun ImageView.loadCircle(url: String) {
    Glide.with(this.context)
            .load(url)
            .apply(RequestOptions().circleCrop())
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(this)
}

fun Disposable.addTo(bag: CompositeDisposable) {
    bag.add(this)
}

/**
 * Resolves the layout from the fragment's class name through Context.getLayoutId; returns 0 when
 * the fragment has no context, the same value getIdentifier gives for a missing layout.
 */
fun Fragment.getLayoutId(): Int {
    return context?.run {
        getLayoutId(this@getLayoutId.javaClass.simpleName)
    } ?: 0
}

/**
 * Turns a class name into a layout resource name: the suffix is Fragment or Activity, the part
 * before it is kept, and each uppercase letter becomes an underscore plus its lowercase. For
 * example, UserInfoFragment gives "User" + "Info", which becomes "fragment_user_info". The name
 * must contain the chosen suffix, otherwise indexOf returns -1 and substring throws.
 */
fun Context.getLayoutId(pageName: String = javaClass.simpleName): Int {
    val flag = if (pageName.endsWith("Fragment")) {
        "Fragment"
    } else {
        "Activity"
    }
    //pageName eg: MainActivity -> Main
    val layoutName = pageName.substring(0, pageName.indexOf(flag))
    val buffer = StringBuffer()
    buffer.append(flag.lowercase())
    layoutName.forEach {
        // Only ASCII A–Z count as uppercase; digits and other characters are copied unchanged.
        if ('A'.code <= it.code && 'Z'.code >= it.code) {
            buffer.append("_${it.lowercase()}")
        } else {
            buffer.append(it)
        }
    }
    // getIdentifier returns 0 when no layout has this name in the app's package.
    return resources.getIdentifier(buffer.toString(), "layout", packageName)
}

/**
 * Shows a non-cancelable alert whose only button is a negative one; a null listener just closes
 * the dialog. A title is set only when it is non-empty, and the dialog is returned after it has
 * been shown.
 */
fun Context.showMessageDialog(msg: String, title: String? = "", listener: DialogInterface.OnClickListener? = null): AlertDialog? {
    val builder = AlertDialog.Builder(this)
    if (!title.isNullOrEmpty()) {
        builder.setTitle(title)
    }
    builder.setMessage(msg)
    builder.setCancelable(false)
    builder.setNegativeButton("确定", listener)
    return builder.create().apply {
        show()
        // For BaseActivity callers, the activity window's systemUiVisibility flags are copied onto
        // the dialog's decor view, so its system-bar state matches the screen behind it.
        if (this@showMessageDialog is BaseActivity<*>) {
            window?.decorView?.systemUiVisibility = this@showMessageDialog.window.attributes.systemUiVisibility
        }
    }
}

/**
 * 进度加载
 * @param observable: Observable
 */
fun FragmentActivity.showLoading(msg: String = "加载中...",
                                 observable: Observable<*>? = null,
                                 onResult: ((r: Any?, t: Throwable?) -> Unit)? = null,
                                 cancelable: Boolean = false,
                                 delayMillis: Long = 0L,
                                 onShown: ((SuperDialog.Builder?) -> Unit)? = null,
                                 onDismiss: (() -> Unit)? = null
) : SuperDialog?{
    // Shows the loading dialog only when no fragment is registered under this tag; otherwise
    // nothing is shown and null is returned.
    return if (null == supportFragmentManager.findFragmentByTag("2131427422")){
        SuperDialog.Builder(this)
                .setStyleRes(R.layout.dialog_loading_common)
                .setInitView( object : Function2<DialogFragment, SuperDialog.Builder?, Unit>{
                    override fun invoke(dialogFragment: DialogFragment, builder: SuperDialog.Builder?) {
                        dialogFragment.requireView().findViewById<TextView>(R.id.loading_message).run {
                            text = msg
                        }
                        // onShown runs through postDelayed on the message view, so even with the
                        // default delay of 0 it runs on a later pass of the main loop, after the
                        // dialog view exists.
                        dialogFragment.requireView().findViewById<TextView>(R.id.loading_message).run {
                            postDelayed({
                                onShown?.invoke(builder)
                            }, delayMillis)
                        }
                    }
                })
                .setObservable(observable, onResult)
                .setDismissListener( object : Function0<Unit>{
                    override fun invoke() {
                        onDismiss?.invoke()
                    }
                })
                .setCancelable(cancelable)
                .show()
    }else{
        null
    }
}

/**
 * 处理接口返回的 code 和提示信息
 * return: code 是否为 200
 */
fun FragmentActivity.checkResult(code: Int,
                                 successMessage: String?,
                                 errorMessage: String?,
                                 onSuccess: (() -> Unit)? = null,
                                 onOtherCode: ((Int) -> Unit)? = null,
                                 onExtra1: (() -> Unit)? = null,
                                 onExtra2: (() -> Unit)? = null,
                                 onExtra3: (() -> Unit)? = null) : Boolean {
    // Only 200 returns true, after an optional success toast and onSuccess. 450 shows a fixed
    // network toast. 499 on a logged-in session clears the login and sets BasicState.currentIndex
    // to 0. Any other code shows errorMessage if present and passes the code to onOtherCode.
    when (code) {
        /**
         * 200 - 请求成功
         */
        200 -> {
            if (!successMessage.isNullOrEmpty()) {
                toast(successMessage)
            }
            onSuccess?.invoke()
            return true
        }

        450 -> {
            toast("网络开小差啦~请稍后再试。")
        }

        499 -> {
            //未登录则不作处理
            if (!AppSession.isLogin()) {
                return false
            }
            AppSession.setLogin(false)
            BasicState.currentIndex.postValue(0)
        }
        else -> {
            if (!errorMessage.isNullOrEmpty()) {
                toast(errorMessage)
            }
            onOtherCode?.invoke(code)
        }
    }
    return false
}

fun Fragment.checkResult(code: Int,
                         successMessage: String?,
                         errorMessage: String?,
                         onSuccess: (() -> Unit)? = null,
                         onOtherCode: ((Int) -> Unit)? = null,
                         onExtra1: (() -> Unit)? = null,
                         onExtra2: (() -> Unit)? = null): Boolean {
    return activity?.checkResult(code, successMessage, errorMessage, onSuccess, onOtherCode, null, onExtra1, onExtra2) ?: true
}

/**
 * Factor from dp to pixels; showNoVoiceTip below multiplies dp sizes by it.
 */
fun Context.density(): Float {
    return this.resources.displayMetrics.density
}

/**
 * Opens X5WebActivity for a result, passing each option as an extra under a string key. isPortrait
 * defaults to false on pads and true otherwise.
 */
fun FragmentActivity.startWeb(url: String?,
                              cid: String? = "0_0_0",
                              keepScreenOn: Boolean = false,
                              canBack: Boolean = true,
                              isHomeWork: Boolean = false,
                              isFullScreen: Boolean = true,
                              isPortrait: Boolean = AppSession.isPad().not(),
                              checkPermission: Boolean = true,
                              requestCode: Int = 0,
                              statusStyle: Int = -1) {
    val intent = Intent(this, X5WebActivity::class.java)
    intent.putExtra("isFullScreen", isFullScreen)
    intent.putExtra("url", url)
    intent.putExtra("cid", cid)
    intent.putExtra("keepScreenOn", keepScreenOn)
    intent.putExtra("canBack", canBack)
    intent.putExtra("isHomeWork", isHomeWork)
    intent.putExtra("isPortrait", isPortrait)
    intent.putExtra("statusStyle", statusStyle)
    intent.putExtra("checkPermission", checkPermission)
    startActivityForResult(intent, requestCode)
}

/**
 * Same launch without a result; the checkPermission and statusStyle extras are not added here.
 */
fun Context.startWeb(url: String?,
                     cid: String? = "0_0_0",
                     keepScreenOn: Boolean = false,
                     canBack: Boolean = true,
                     isHomeWork: Boolean = false,
                     isFullScreen: Boolean = true,
                     isPortrait: Boolean = AppSession.isPad().not()) {
    val intent = Intent(this, X5WebActivity::class.java)
    intent.putExtra("isFullScreen", isFullScreen)
    intent.putExtra("url", url)
    intent.putExtra("cid", cid)
    intent.putExtra("keepScreenOn", keepScreenOn)
    intent.putExtra("canBack", canBack)
    intent.putExtra("isHomeWork", isHomeWork)
    intent.putExtra("isPortrait", isPortrait)
    startActivity(intent)
}

/**
 * Returns the text after the last slash, e.g. "a/b/c.png" gives "c.png"; a string without a slash
 * is returned whole.
 */
fun String.urlName(): String = this.substringAfterLast("/")

/**
 * Each item is logged as Gson JSON and then handed to onNext. On error, onError runs first, then a
 * toast is chosen by exception type. A null context suppresses every toast, and completion does
 * nothing.
 */
fun <T> Observable<T>.subscribe(context: Context?,
                                disposeBag: CompositeDisposable,
                                onNext: ((T) -> Unit)?,
                                onError: (() -> Unit)?) {
    this.subscribe({
        com.orhanobut.logger.Logger.d(AppSession.getGson().toJson(it))
        onNext?.invoke(it)
    }, {
        onError?.invoke()
        it.printStackTrace()
        when (it) {
            is ConnectException, is UnknownHostException -> {
                if (null != context) {
                    context?.toast("网络连接失败，请稍后重试")
                }
            }
            is SocketTimeoutException -> {
                if (null != context) {
                    context?.toast("请求超时")
                }
            }
            is retrofit2.HttpException -> {
                if (null != context) {
                    context?.toast("请求失败(${it.code()})")
                }
            }
            else -> {
                // Other errors toast their message, but only when there is one.
                if (null != it.message && null != context) {
                    context?.toast(it.message!!)
                }
            }
        }
    }, {

    }).addTo(disposeBag)
}

/**
 * Round-trips through Gson: the object is serialised to a JSON string and parsed again, so a value
 * that does not serialise to a JSON object, such as a list, makes the JSONObject constructor throw
 * JSONException.
 */
fun Any.toJsonObj(): JSONObject {
    return JSONObject(AppSession.getGson().toJson(this))
}

/**
 * From KitKat on, the script is run with evaluateJavascript and the callback, if any, is wrapped
 * in FunctionValueCallback. Older versions load a javascript: URL, which returns no result, so the
 * callback never runs there. A null view does nothing, and any throwable is caught and printed.
 */
fun evaluateJs(view: WebView?, js: String, callback: ((String) -> Unit)? = null) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view?.evaluateJavascript(js, callback?.run { FunctionValueCallback(this) })
        } else {
            view?.loadUrl("javascript:$js")
        }
    }catch (t:Throwable){
        t.printStackTrace()
    }
}

fun FragmentActivity.dismissVoiceTip() {
    // Finds the view tagged "tip" and removes its parent from the root, which is the
    // RelativeLayout that showNoVoiceTip added. Nothing happens if no tip is present.
    val rootView = window.decorView.rootView as ViewGroup
    val findView = rootView.findViewWithTag<View>("tip")
    findView?.run {
        (parent as? View)?.let { rootView.removeView(it) }
    }
}

/** The voice tip goes when the recognizer hears speech again. */
fun FragmentActivity.handleHuaweiCancel() = dismissVoiceTip()

/** The recognizer heard no voice: shows the tip to speak up. */
fun FragmentActivity.refreshCourse() = showNoVoiceTip()

/**
 * Adds the tip only when no view tagged "tip" exists. A full-width RelativeLayout holding a
 * centred text 40dp below the top fades in over 500 ms. After 3000 ms it fades out over 500 ms and
 * is then removed.
 */
fun FragmentActivity.showNoVoiceTip() {
    val rootView = window.decorView.rootView as ViewGroup
    val findView = rootView.findViewWithTag<View>("tip")
    if (null == findView) {
        val group = RelativeLayout(this)
        val tipTv = TextView(this).apply {
            text = "没有听到您的声音，请大点声，或检查麦克风设置。"
            compoundDrawablePadding = (5 * density()).toInt()
            background = this@showNoVoiceTip.resources.getDrawable(R.drawable.voice_tip_bac)
            tag = "tip"
            val left = this@showNoVoiceTip.resources.getDrawable(R.drawable.voice_tip_left)
            // Bounds must be set because setCompoundDrawables draws the drawable at its current
            // bounds, unlike the WithIntrinsicBounds variant.
            left.setBounds(0, 0, left.minimumWidth, left.minimumHeight)
            setCompoundDrawables(left, null, null, null)
            setTextColor(Color.WHITE)
            // Padding is 10dp by 5dp; at density 2, v is 10 px, giving left and right 20 px and
            // top and bottom 10 px.
            val v = (5 * density()).toInt()
            setPadding(2 * v, v, 2 * v, v)
        }
        group.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        group.addView(tipTv)
        // The cast holds because addView without params gave the child RelativeLayout's default
        // LayoutParams.
        val params = tipTv.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.setMargins(0, (40 * density()).toInt(), 0, 0)
        // Assigning the params back makes the new rule and margin take effect in the next layout.
        tipTv.layoutParams = params
        rootView.addView(group)

        val inAnim = AlphaAnimation(0F, 1F)
        inAnim.duration = 500
        group.startAnimation(inAnim)

        group.postDelayed({
            val outAnim = AlphaAnimation(1F, 0F)
            outAnim.duration = 500
            outAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Removal is needed because an AlphaAnimation without fillAfter returns the
                    // view to full opacity when it ends, so the tip would reappear.
                    rootView.removeView(group)
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
            group.startAnimation(outAnim)
        }, 3000)
    }
}

/**
 * A value of 0 is treated as unset and gives an empty string. The default pattern yields 14
 * digits, year through seconds, and formatting uses Locale.CHINA.
 */
fun Long.formatDate(format: String = "yyyyMMddHHmmss"): String {
    val dateFormat = SimpleDateFormat(format, Locale.CHINA)
    return if (this == 0L) {
        ""
    } else {
        dateFormat.format(Date(this))
    }
}

/**
 * Uses the default 14-digit pattern of formatDate.
 */
fun formatTime(time: Long): String = time.formatDate()

/**
 * Installs a listener only when onFinish is non-null, and that replaces any listener already set,
 * since Animation holds a single listener.
 */
fun Animation.finishListener(onFinish: (() -> Unit)?) {
    onFinish?.run {
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                onFinish.invoke()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
    }
}

/**
 * addListener appends, so each call adds another onEnd. Because Animator also reports
 * onAnimationEnd after a cancel, onEnd runs in that case too.
 */
fun ValueAnimator.setListener(onEnd: (() -> Unit)?) {
    addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            onEnd?.invoke()
        }

        override fun onAnimationCancel(animation: Animator?) {

        }

        override fun onAnimationStart(animation: Animator?) {

        }
    })
}

/**
 * Appends ".abc" to png, jpg and jpeg paths, e.g. "a.png" becomes "a.png.abc". The check is
 * case-sensitive, so "A.PNG" is returned unchanged.
 */
fun String.courseImagePath(): String {
    return if (this.endsWith(".png") || this.endsWith(".jpg") || this.endsWith(".jpeg")) {
        "$this.abc"
    } else {
        this
    }
}

/**
 * Starts from the template's update_info, or a default one when it is null. The url is then always
 * overwritten with update_url or the default link. Forced update means force_update == 1, and
 * needToUpdate means force or recommend equals 1. When update_info exists, that same object is
 * modified in place.
 */
fun Template.getUpdateInfo(): UpdateInfo {
    val info = this.update_info ?: UpdateInfo("",
            "更新提醒",
            "发现新版本，请尽快更新到最新版本",
            "https://download.example/Android/App.apk",
            false,
            true,
            "2.6.3")
    info.update_url = this.update_url ?: "https://download.example/Android/App.apk"
    info.isForceUpdate = this.force_update == 1
    info.needToUpdate = this.force_update == 1 || this.recommend_update == 1
    return info
}

fun printIfEnabled(enabled: Boolean, msg: Any) {
    if (enabled) {
        println(msg)
    }
}

/**
 * Sends the action through LocalBroadcastManager, so only receivers registered with it in this
 * process get it. The pairs are added as extras by putArgs.
 */
fun Context.sendBroadcast(actionName: String, vararg args: Pair<String, Any?>) {
    val intent = Intent(actionName)
    intent.putArgs(args)
    LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
}

/**
 * Adds a listener that calls onFinish when the animation ends; repeated calls add more listeners
 * rather than replacing them.
 */
fun LottieAnimationView.animFinish(onFinish: (()->Unit)?) {
    addAnimatorListener(object : Animator.AnimatorListener{
        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            onFinish?.invoke()
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
        }
    })
}

/**
 * Deletes depth-first, children before their directory. A null result from listFiles skips the
 * children, and the results of delete are ignored, so failures are silent.
 */
fun File.deleteDirectory() {
    if(isFile){
        delete()
    }else{
        listFiles()?.forEach {
            it.deleteDirectory()
        }
        delete()
    }
}

fun Throwable.print(){
    // The stack trace is printed only in debug mode.
    if(AppSession.isDebug()){
        printStackTrace()
    }
}
