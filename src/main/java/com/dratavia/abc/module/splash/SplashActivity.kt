/*
 * Runs the splash screen. On first launch it shows a policy dialog whose confirm button needs the
 * check image selected; after confirming, every registered module gets createWhenConfirm before
 * routing starts. handlePushIntent then decides where to go. It turns an hw2pt scheme URI into
 * JSON, restarts through the main route when the main activity is not alive, and dispatches push
 * payloads through handlePushData. Otherwise it just closes, or sends a logged-out user to login
 * at most once a day. Huawei links pass through login and an account binding check before
 * HuaweiLinkHandler resolves them.
 */
package com.dratavia.abc.module.splash

import android.content.Intent
import com.dratavia.module.basic.EventTracker
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.setArgs
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.showNormalDialog
import com.dratavia.module.basic.extension.chinese
import java.text.SimpleDateFormat
import java.util.HashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@BindPath(name = "splash/activity")
class SplashActivity : BaseActivity<BaseViewModel>() {

    override fun getLayoutId() = R.layout.activity_splash

    override fun isLightStatusBar() = true

    override fun initView() {
        // Once the policy has been accepted, the dialog is skipped and routing starts at once.
        if (AppSession.isPolicyInitialized()) {
            handlePushIntent()
        } else {
            DrataviaDialog.Builder<Any>(R.layout.splash_dialog_policy).setInitView { _, dialog ->
                val spanString = SpannableString(getString(R.string.splash_dialog_policy_text))
                // Each phrase must appear verbatim in the policy string resource; addPolicyLink
                // spans its first occurrence.
                spanString.addPolicyLink(
                    "《用户协议及中小学生校外培训服务合同》",
                    EventTracker.userProtocolUrlWithTime
                )
                spanString.addPolicyLink("《隐私协议》", EventTracker.privacyUrlWithTime)
                spanString.addPolicyLink("《儿童隐私政策》", EventTracker.kidsPrivacyUrl)
                dialog.requireView().run {
                    findViewById<TextView>(R.id.appDialogPolicyText).run {
                        text = spanString
                        highlightColor = Color.TRANSPARENT
                        // LinkMovementMethod makes the ClickableSpans respond to taps, and the
                        // transparent highlight hides the press tint.
                        movementMethod = LinkMovementMethod.getInstance()
                    }
                    findViewById<TextView>(R.id.appDialogPolicyConfirm).setOnClickListener {
                        // The check image's selected state, toggled by CheckToggleListener, is the
                        // only record of agreement.
                        if (findViewById<ImageView>(R.id.appDialogPolicyCheck).isSelected) {
                            AppSession.setPolicyInitialized(true)
                            dialog.dismissAllowingStateLoss()
                            // Module setup that needs consent runs only after the flag is stored
                            // and the dialog is dismissed, and before routing continues.
                            BaseApplication.modules?.forEach { module ->
                                module.createWhenConfirm(
                                    application, BaseApplication.isMainProcess
                                )
                            }
                            handlePushIntent()
                        } else {
                            toast("请先阅读并勾选同意协议")
                        }
                    }
                    // Only the notice's cancel button has a callback, and it closes every activity
                    // in the task through finishAffinity.
                    findViewById<TextView>(R.id.appDialogPolicyConfuse).setOnClickListener {
                        this@SplashActivity.showNormalDialog(
                            msg = "我们非常重视对您及孩子个人信息的保护，承诺严格按照步步ABC隐私协议、儿童隐私政策保护及处理您的信息，如不同意该政策，很遗憾我们将无法提供服务。",
                            title = "温馨提示",
                            confirmTitle = "再次查看",
                            cancelTitle = "退出应用",
                            cancelCallback = { finishAffinity() }
                        )
                    }
                    // Taps on this separate view, not on the check image itself, toggle the
                    // selection.
                    findViewById<View>(R.id.appDialogPolicyCheckClick).setOnClickListener(CheckToggleListener(dialog))
                }
            }.show(supportFragmentManager)
        }
    }

    private fun handlePushIntent() {
        // For an hw2pt URI, each query parameter except type is copied as a string property. For
        // example, ?cid=7&level=2 gives {"type":"hw2pt","cid":"7","level":"2"}. Since type is
        // filtered out, the URI cannot override it.
        val pushInfo = if (intent.scheme == "hw2pt") JsonObject().apply {
            addProperty("type", "hw2pt")
            intent.data?.run {
                getQueryParameterNames()?.filter { it != "type" }?.forEach {
                    addProperty(it, getQueryParameter(it))
                }
            }
        }.toString() else null
        // When the main activity is not alive, modules get createWhenRestart and the app restarts
        // through the main route. The push payload rides along for that route to handle, and the
        // splash ends.
        if (!BaseApplication.activeActivities.contains("com.dratavia.abc.nhome.MainActivity")) {
            BaseApplication.modules?.forEach { module ->
                module.createWhenRestart()
            }
            startRouteActivity(
                "app/main",
                Pair("push_extra", pushInfo ?: intent.getStringExtra("push_extra"))
            )
            finish()
            return
        }
        val pushExtra = pushInfo ?: intent.getStringExtra("push_extra")
        if (pushExtra != null) {
            // A transparent background (color 0) replaces the window background while the payload
            // is handled.
            window.setBackgroundDrawable(ColorDrawable(0))
            // Only the hw2pt branch returns false, which leaves finishing to the Huawei flow.
            if (handlePushData(pushExtra)) {
                finish()
            }
            return
        }
        // If the intent carries the brought-to-front flag, the splash simply closes.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        val today = formatDate(System.currentTimeMillis())
        val lastLoginDay = PreferenceHelper.getString("last_login_day")
        // A logged-out user is sent to login at most once per calendar day. The check compares the
        // yyyy-MM-dd string stored under last_login_day.
        if (!AppSession.isLogin() && today != lastLoginDay) {
            saveLoginDayAndPrompt()
        } else {
            launch {
                // The one-second wait happens only once; initialized is not checked again before
                // finishing.
                if (!SplashApplication.initialized) {
                    delay(1000)
                }
                finish()
            }
        }
    }

    // Returns false only while a Huawei link is still being handled; the activity then finishes itself.
    private fun handlePushData(pushExtra: String): Boolean =
        if (pushExtra.isNotEmpty()) {
            kotlin.runCatching {
                val json = JsonParser().parse(pushExtra).asJsonObject
                when (json["type"]?.asString) {
                    "url" -> {
                        json["url"]?.asString?.let {
                            openWebActivity(
                                it,
                                when (json["horOrVer"]?.asInt) {
                                    1 -> true
                                    2 -> false
                                    else -> AppSession.isPad()
                                }
                            )
                        }
                        // A missing url opens nothing but still reports true.
                        true
                    }

                    "show_order" -> {
                        // A missing businessId skips both branches. A value of 0 gets a toast, and
                        // any other value opens PushOrderActivity with it as order_id.
                        json["businessId"]?.asInt?.run {
                            if (this != 0) {
                                Intent(this@SplashActivity, PushOrderActivity::class.java).apply {
                                    putArgs(arrayOf("order_id" to this@run))
                                    startActivity(this)
                                }
                            } else {
                                toast("无效的订单")
                            }
                        }
                        true
                    }

                    "to_home" -> {
                        startRouteActivity("app/main", "where" to "to_home")
                        true
                    }

                    "setting_lessons" -> {
                        startRouteActivity("app/setting", "setting_lessons" to true)
                        true
                    }

                    "hw2pt" -> {
                        // Login and binding checks run asynchronously, and their callbacks finish
                        // the activity themselves.
                        checkHuaweiBinding(json)
                        false
                    }

                    else -> true
                }
            }.getOrNull() ?: true
        } else {
            true
        }

    private fun checkHuaweiBinding(json: JsonObject) {
        // A logged-out user first logs in with the Huawei option, then this method runs again with
        // the same JSON.
        if (AppSession.isLogin()) {
            showTaotaoLoading(loader = {
                kotlin.runCatching {
                    val userInfo = EventTracker.basicApiService.getUser()
                    // A non-200 user lookup is turned into a failure so that the toast and finish
                    // below apply.
                    if (userInfo.code != 200) {
                        throw IllegalStateException("")
                    }
                    if (userInfo.hasHW == 1) { //华为帐号和APP帐号已绑定
                        handleHuaweiLink(json)
                    } else { //华为帐号和APP帐号未绑定
                        this@SplashActivity.showNormalDialog(
                            msg = "您还没有绑定华为帐号，不绑定华为帐号可能导致无法享受已购课程的权益。",
                            title = "提示",
                            confirmTitle = "去绑定",
                            cancelTitle = "取消",
                            cancelCallback = {
                                finish()
                            },
                            confirmCallback = {
                                openLogin(isAddAccount = true) {
                                    // A true result resolves the link; anything else closes the
                                    // splash.
                                    if (it) {
                                        handleHuaweiLink(json)
                                    } else {
                                        finish()
                                    }
                                }
                            }
                        )
                    }
                }.onFailure {
                    toast(it.chinese("请求失败，请重试"))
                    finish()
                }
            })
        } else {
            openLogin(isHuawei = true) {
                if (it) {
                    checkHuaweiBinding(json)
                } else {
                    finish()
                }
            }
        }
    }

    private fun handleHuaweiLink(json: JsonObject?) {
        // Null JSON, or a null result from showTaotaoLoading, closes the activity here; otherwise
        // finishing is left to HuaweiLinkHandler.handle.
        if (json == null || showTaotaoLoading(loader = { HuaweiLinkHandler(json, this@SplashActivity).handle() }) == null) {
            finish()
        }
    }

    override fun onBackPressed() {
        // Back navigation is ignored on the splash screen.
    }

    private fun saveLoginDayAndPrompt() {
        val today = formatDate(System.currentTimeMillis())
        // The day is stored before login opens, so closing login without signing in still counts
        // for today.
        PreferenceHelper.putString("last_login_day", today)
        openLogin {
            finish()
        }
    }

    /**
     * applyPattern replaces the locale's default pattern, so two times on the same local day give
     * equal strings.
     */
    private fun formatDate(timestamp: Long) = (SimpleDateFormat.getInstance()
            as SimpleDateFormat).run { applyPattern("yyyy-MM-dd");format(timestamp) }

    /**
     * The view model is a plain BaseViewModel scoped to this activity.
     */
    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    /**
     * The map is created on first use. Each id is looked up with findViewById, and a view that is
     * found is then served from the map.
     */
    private var viewCache: HashMap<Int, View>? = null
    fun findViewCached(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    private fun SpannableString.addPolicyLink(text: String, url: String) {
        val start = indexOf(text)
        // Every draw applies the purple link color without an underline; a tap opens the policy
        // URL in the web activity.
        setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = Color.parseColor("#915af5")
                ds?.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                this@SplashActivity.openWebActivity(
                    url, AppSession.isPad(), false
                )
            }
        }, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

}
