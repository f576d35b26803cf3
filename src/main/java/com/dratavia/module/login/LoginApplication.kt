/*
 * Module hooks for the login feature, where only createWhenConfirm does work, and only when main
 * is true. It registers a LiveData under "jiguang" starting at 0 and initialises the Jiguang
 * verification SDK, with debug mode following AppSession. At the same time a GlobalScope coroutine
 * fetches the audit control into the companion's control. JiguangInitCallback moves the LiveData
 * to 1 when init reports 8000 and to 2 once pre-login answers, so observers can see how far setup
 * got.
 */
package com.dratavia.module.login

import android.app.Application
import androidx.lifecycle.MutableLiveData
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.PreLoginListener
import cn.jiguang.verifysdk.api.RequestCallback
import com.dratavia.annotation.BindPath
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.print
import com.dratavia.module.basic.LiveDataRegistry
import com.dratavia.module.basic.route.IApplication
import com.dratavia.module.login.bean.LoginControl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@BindPath(name = "login/application")
class LoginApplication : IApplication {

    companion object {

        /**
         * Process-wide holder for the audit control: null until the fetch in createWhenConfirm
         * succeeds, and left unchanged if that fetch throws.
         */
        private var cachedControl: LoginControl? = null
        var control: LoginControl?
            get() {
                return cachedControl
            }
            set(value) {
                cachedControl = value
            }
    }

    override fun loginSuccess(applicationContext: Application, newUser: Boolean) {
    }

    override fun createWhenConfirm(context: Application, main: Boolean) {
        if(!main)
            return

        val jiguangState = MutableLiveData<Int>(0)

        LiveDataRegistry.instance.register("jiguang", jiguangState)

        JVerificationInterface.setDebugMode(AppSession.isDebug())
        JVerificationInterface.init(context, JiguangInitCallback<Any>(jiguangState, context))
        GlobalScope.launch {
            try {
                // Any failure here is only printed, so readers of control must cope with null.
                control = LoginApiClient.api.fetchAuditControl().data
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun createWhenRestart() {
    }

    override fun onCreate(context: Application, main: Boolean) {
        if(!main) return
    }

    internal class JiguangInitCallback<T> : RequestCallback<Any> {
        val data: MutableLiveData<Int>
        val application: Application

        constructor(data: MutableLiveData<Int>, application: Application): super() {
            this.data = data
            this.application = application
        }
        /**
         * Casts the SDK message to String? before passing it on.
         */
        override fun onResult(code: Int, message: Any?) {
            onInitResult(code, message as String?)
        }

        fun onInitResult(code: Int, message: String?) {
            ("极光 init result:" + code + "  " + message).print("jdoe")
            // Only code 8000 advances the state; any other init result leaves the LiveData at 0
            // and skips pre-login.
            if (code == 8000) {
                data.postValue(1)
                // Pre-login gets 5000 as its timeout, and its listener posts 2 whatever code it
                // receives; postValue works from whichever thread the SDK calls back on.
                JVerificationInterface.preLogin(application, 5000, PreLoginListener { code, message -> 
                    ("预取号结果：[" + code + "]message=" + message).print("jdoe")
                    data.postValue(2)
                })
            }
        }
    }
}
