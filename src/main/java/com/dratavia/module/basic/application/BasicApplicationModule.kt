/*
 * Serves as the basic module's application hook and works only in the main process. onCreate
 * starts file logging through Xlog. createWhenConfirm starts analytics and then, on a background
 * coroutine, fetches the level configuration, publishes it to BasicState and walks its JSON form
 * to prefetch every PNG it references.
 */
package com.dratavia.module.basic.application

import android.app.Application
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.downloadOnly
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.cos.ProcessNameResolver
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.toJsonString
import com.dratavia.module.basic.route.IApplication
import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@BindPath(name = "base/application")
class BasicApplicationModule : IApplication {

    override fun onCreate(context: Application, main: Boolean) {
        if (!main) return
        initLogging(context)
    }

    override fun createWhenConfirm(context: Application, main: Boolean) {
        if (!main) return
        JAnalyticsInterface.setDebugMode(AppSession.isDebug())
        JAnalyticsInterface.setChannel(context, AppSession.getChannel());
        JAnalyticsInterface.init(context)
        // Launched on GlobalScope, so the request is tied to no lifecycle and keeps running after
        // the caller returns.
        GlobalScope.launch {
            try {
                // The block yields true after code 200 and false after 499; any other code throws
                // BasicException with the server message or a default text, and whatever escapes
                // retry is caught and printed below.
                EventTracker.retry {
                    val result = EventTracker.basicApiService.getLevelConfigs()
                    when (result.code) {
                        200 -> {
                            val data = result.data
                            BasicState.majorResources.postValue(data)
                            preloadImages(JSONObject(data?.toJsonString()))
                            true
                        }
                        // A logged-in session is cleared and the current index reset to 0; when
                        // the user is already logged out, only the false result remains.
                        499 -> {
                            if (AppSession.isLogin()) {
                                AppSession.setLogin(false)
                                BasicState.currentIndex.postValue(0)
                            }
                            false
                        }
                        else -> {
                            throw BasicException(result.msg ?: "服务器异常")
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Recursively passes each string value containing .png to downloadOnly; objects are walked at
     * any depth, including those inside arrays, while arrays nested in arrays are ignored. For
     * {"a":{"b":["x.png","y.jpg"]}} only x.png is fetched.
     */
    private fun preloadImages(jsonObject: JSONObject) {
        jsonObject.keys().forEach {
            when (val obj = jsonObject.get(it)) {
                is String -> {
                    if (obj.contains(".png")) {
                        BaseApplication.context.downloadOnly(obj)
                    }
                }
                is JSONObject -> {
                    preloadImages(obj)
                }
                is JSONArray -> {
                    for (index in 0 until obj.length()) {
                        val item = obj.get(index)
                        when (item) {
                            is JSONObject -> {
                                preloadImages(item)
                            }
                            is String -> {
                                if (item.contains(".png")) {
                                    BaseApplication.context.downloadOnly(item)
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    override fun loginSuccess(applicationContext: Application, newUser: Boolean) {
    }

    override fun createWhenRestart() {
    }

    private fun initLogging(application: Application) {
        //初始化log工具
        System.loadLibrary("c++_shared")
        System.loadLibrary("marsxlog")
        Xlog.appenderOpen(
            Xlog.LEVEL_INFO, Xlog.AppednerModeAsync, StorageUtils.getXlogPath(),
            StorageUtils.resolveDirPath("log"),
            ProcessNameResolver.getProcessName(application),
            30,
            "YOUR_XLOG_PUBLIC_KEY"
        )

        // Console echo is turned off, and the Log facade is pointed at Xlog only after the
        // appender is open, so later Log calls go to the files.
        Xlog.setConsoleLogOpen(false)
        Log.setLogImp(Xlog())
    }
}
