/*
 * Builds the settings screen: each toggle reflects stored preferences or the signed-in user, and
 * entries lead to logout, cache clearing, an eye-time picker, account closing and other screens.
 * Most toggles carry a string tag, and onCheckedChanged dispatches on that tag. The pause toggle
 * goes through the server and only updates the cached user after a successful reply. Other toggles
 * write straight to AppSettings or BasicState. Views are wired once in initViews, and Rx
 * subscriptions are added to disposables so they share the activity's lifetime.
 */
package com.dratavia.abc.set

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.jakewharton.rxbinding2.view.clicks
import com.kyleduo.switchbutton.SwitchButton
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.dialog.EyeTimeSelect
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.changeState
import com.dratavia.abc.extensions.checkResult
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.showDialog
import com.dratavia.abc.extensions.showLoading
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.set.device.DeviceManageActivity
import com.dratavia.abc.set.env.PreEnvCheckActivity
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.abc.view.SettingView
import com.dratavia.abc.bean.NetResult
import com.dratavia.abc.bean.SettingInfo
import com.dratavia.abc.bean.User
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.basic.extension.onClick
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

@BindPath(name = "app/setting")
class SettingActivity : BaseActivity<PlaybackCallback>(), CompoundButton.OnCheckedChangeListener, SettingView2 {
    /**
     * Hands one extra action string to the base activity, on top of whatever the base class itself
     * declares.
     */
    override fun getExtraActions(): Array<String> {
        return arrayOf("com.dratavia.abc.huawei.set.close")
    }

    override fun getStatusBarStyle(): Int {
        return 1
    }

    /**
     * Intentionally empty: every value this screen shows is read synchronously from AppSession,
     * AppSettings or BasicState in initViews.
     */
    override fun loadData() {}

    override fun initViews() {

        findViewById<ImageView>(R.id.back)?.setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.back)?.let {
            Glide.with(it.context).applyDefaultRequestOptions(RequestOptions())
                .load(if (AppSession.isPad()) R.drawable.setting_back_pad else R.drawable.setting_back)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(it)
        }
        // When no user is cached, the safe call puts the text "null" after the label instead of
        // throwing.
        findViewById<TextView>(R.id.set_phone).text = "当前帐号： ${AppSession.getUser()?.phoneNum}"

        // The pause switch is on only when the cached user has pauseButton == 1; a missing user
        // counts as off.
        findViewById<SwitchButton>(R.id.set_canstop_switch).changeState(AppSession.getUser()?.run {
            pauseButton == 1
        } ?: false, this)

        findViewById<SwitchButton>(R.id.set_canrecord_switch).changeState(AppSettings.screenRecordEnabled, this)

        findViewById<SwitchButton>(R.id.set_music_switch).changeState(AppSettings.musicEnabled, this)
        findViewById<SwitchButton>(R.id.set_lowimg_switch).changeState(AppSettings.lowImageSetting ?: false, this)
        findViewById<SwitchButton>(R.id.set_camera_switch).changeState(BasicState.openCamera, this)

        // Tags are the keys that onCheckedChanged matches on, so each tag here must equal one of
        // its when branches or the toggle has no effect.
        findViewById<SwitchButton>(R.id.set_camera_switch).tag = "openCamera"
        findViewById<SwitchButton>(R.id.set_canstop_switch).tag = "canstop"
        findViewById<SwitchButton>(R.id.set_canstop_switch).setOnCheckedChangeListener(this)

        findViewById<SwitchButton>(R.id.set_canrecord_switch).tag = "canrecord"
        findViewById<SwitchButton>(R.id.set_canrecord_switch).setOnCheckedChangeListener(this)

        findViewById<SwitchButton>(R.id.set_music_switch).tag = "music"
        findViewById<SwitchButton>(R.id.set_music_switch).setOnCheckedChangeListener(this)

        findViewById<SwitchButton>(R.id.set_lowimg_switch).tag = "lowimg"
        findViewById<SwitchButton>(R.id.set_lowimg_switch).setOnCheckedChangeListener(this)

        // Logout clears the login flag and unregisters the inherited receiver before finish, then
        // opens login with clearTask so that the back button cannot return to this screen. The
        // close-account flow reuses this listener through performClick.
        findViewById<TextView>(R.id.set_logout).setOnClickListener {

            AppSession.setLogin(false)
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(receiver)
            BaseApplication.context.sendMTAEvent("mine", "logout" to "logout")
            setResult(Activity.RESULT_OK)
            openLogin(clearTask = true, success = {
            })
            finish()
        }

        // eyeTime is the key into eyeTimeLabels, so the label always matches the stored selection.
        findViewById<TextView>(R.id.set_eye_value).text = AppSettings.eyeTimeLabels.get(AppSettings.eyeTime)

        findViewById<SettingView>(R.id.set_eye).setOnClickListener {
            EyeTimeSelect()
                .setNotFloat()
                .setTimeSelectedListener {
                    findViewById<TextView>(R.id.set_eye_value).text = it
                    // After the user picks a time, a local broadcast tells other components that
                    // the eye-time setting changed.
                    this@SettingActivity.sendLocalBroadcast("com.dratavia.abc.huawei.eye")
                }.showInManager(supportFragmentManager)
        }

        findViewById<SettingView>(R.id.set_clear).onClick {

            val courseFile = StorageUtils.getCoursePath()?.let {
                File(it)
            }

            // Nothing is cleared and the dialog is skipped when there is no course path, the
            // folder is missing, or it has no entries.
            if (courseFile == null || !courseFile.exists() || courseFile.listFiles().isEmpty()) {
                toast("所有缓存已经清理完毕")
                return@onClick
            }
            // Clearing runs only after the user confirms. The presenter call is given to
            // showLoading, and a String result is shown as the number of megabytes freed; any
            // other result, including an error, gives the generic done message.
            showDialog("缓存学习内容和视频将被删除，学习时将会重新下载。", "清理", "提示", "取消") {
                showLoading(
                        "正在清理缓存...",
                        (presenter as SettingPresenter?)?.loadCacheSize(),
                        { result, error ->
                            if (result is String) {
                                toast("已清理 ${result} M缓存数据")
                            } else toast("所有缓存已经清理完毕")
                        }
                )
            }
        }

        // throttleFirst passes the first tap and drops any further taps for one second, so a
        // double tap opens the check screen only once.
        findViewById<SettingView>(R.id.set_test).clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                toTest()
            }.addTo(disposables)

        findViewById<SettingView>(R.id.set_device).onClick {
            val intent = Intent(this, DeviceManageActivity::class.java)
            // The target screen is started with an empty argument array.
            intent.putArgs(arrayOf())
            startActivity(intent)
        }

        findViewById<SettingView>(R.id.set_password).onClick {
            val intent = Intent(this, SetPasswordActivity::class.java)
            intent.putArgs(arrayOf())
            startActivity(intent)
        }

        findViewById<SettingView>(R.id.setCloseUser).onClick {

            // The dialog's view is used with !! inside setInitView, which assumes the layout has
            // been inflated by the time the init callback runs.
            DrataviaDialog.Builder<Unit>(R.layout.dialog_account_close).setInitView { _, drataviaDialog ->
                drataviaDialog.view!!.let { view ->
                    view.findViewById<TextView>(R.id.dialogAccountCancel).setOnClickListener {
                        drataviaDialog.dismissAllowingStateLoss()
                    }
                    view.findViewById<TextView>(R.id.dialogAccountCaonfirm).setOnClickListener {
                        // The loader calls closeUser. Code 200 clicks the logout entry so the
                        // normal logout path runs. Code 499 only drops the login state and posts 0
                        // to currentIndex if still logged in. Any other code is thrown and ends up
                        // in the catch.
                        showTaotaoLoading("正在注销账号", loader = {
                            try {
                                val body = AppSettings.api.closeUser()
                                when (body.code) {
                                    200 -> {
                                        findViewById<TextView>(R.id.set_logout).performClick()
                                    }
                                    // 499: the session is no longer valid, drop the login state
                                    499 -> {

                                        if (AppSession.isLogin()) {
                                            AppSession.setLogin(false)
                                            BasicState.currentIndex.postValue(0)
                                        }
                                    }
                                    else -> {
                                        // The server's msg is used when present; otherwise a fixed
                                        // server-error text is shown.
                                        throw BasicException(body?.msg ?: "服务器异常")
                                    }
                                }
                            } catch (e: Throwable) {

                                // Both network failures and the BasicException thrown above end
                                // here, so the user always sees a message instead of a crash.
                                toast(e.chinese())
                            }
                        })
                    }
                }
            }.show(supportFragmentManager)
        }
    }

    override fun onSettingLoaded(data: NetResult<SettingInfo>) {

    }

    override fun onUserLoaded(result: User) {

    }

    /**
     * Clear-cache casts presenter back to SettingPresenter, so createPresenter must keep returning
     * this type.
     */
    fun newPresenter(): SettingPresenter? {
        return SettingPresenter(this)
    }


    override fun createPresenter(): PlaybackCallback? {
        return newPresenter()
    }


    @SuppressLint("CheckResult")
    private fun toTest() {
        startActivity(Intent(this, PreEnvCheckActivity::class.java))
    }

    /**
     * A tag that matches no branch is ignored. Only "canstop" waits for the server. The other
     * branches persist the new value at once and confirm it with a toast.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        buttonView?.run {
            when (this.tag) {
                "canstop" -> {
                    requestPauseButton(isChecked)
                }
                "canrecord" -> {
                    AppSettings.screenRecordEnabled = isChecked
                    toast("已${if (isChecked) "开启" else "关闭"}学习录屏功能～")
                }
                "music" -> {
                    AppSettings.musicEnabled = isChecked
                    toast("已${if (isChecked) "开启" else "关闭"}背景音乐功能～")
                }
                "lowimg" -> {
                    AppSettings.lowImageSetting = isChecked
                    toast("已${if (isChecked) "开启" else "关闭"}使用低画质学习资源～")
                }
                "openCamera" -> {
                    BasicState.openCamera = isChecked
                    toast("已${if (isChecked) "开启" else "关闭"}学习内容录像功能～")
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun requestPauseButton(isChecked: Boolean) {
        // The request sends 1 for on and 0 for off. The last observeOn wins, so both callbacks run
        // on the main thread, where touching views and toasting is allowed.
        AppSettings.api.updatePauseButton(if (isChecked) 1 else 0)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                com.orhanobut.logger.Logger.d(AppSession.getGson().toJson(it))
                // On success, the cached user's pauseButton is updated to match the switch, so
                // reopening the screen shows the server-confirmed value. An analytics event is
                // sent only when the feature is enabled.
                checkResult(it.code, null, null, {
                    AppSession.getUser()?.apply {
                        pauseButton = if (isChecked) {
                            1
                        } else {
                            0
                        }
                    }

                    if (isChecked) {

                        BaseApplication.context.sendMTAEvent("mine", "pause_class" to "pause_class")
                        toast("已开启学习中暂停功能～")
                    } else {
                        toast("已关闭学习中暂停功能～")
                    }
                }, {
                    // A rejected result flips the switch back to its previous state, keeping the
                    // UI consistent with the unchanged server value.
                    findViewById<SwitchButton>(R.id.set_canstop_switch).changeState(!isChecked, this)
                })
            }, {
                it.printStackTrace()
                // A transport error also restores the previous switch state, then asks the user to
                // retry.
                findViewById<SwitchButton>(R.id.set_canstop_switch).changeState(!isChecked, this)
                toast("操作失败，请重试")
            }).addTo(disposables)
    }
}
