package com.dratavia.module.login

import backend.BackendServer
import com.dratavia.core.AppSession
import kotlinx.coroutines.runBlocking

/** Logs [phone] in through the app's LoginApi with the code the backend issued, and keeps the session as LoginActivity does. */
fun logInWithIssuedCode(phone: String): String = runBlocking {
    LoginApiClient.api.sendMessageCode(phone, "86")
    val result = LoginApiClient.api.loginByMessageCode(phone, "86", BackendServer.lastCode(phone)).data!!
    AppSession.setDrataviaId(result.putaoid.toString())
    AppSession.setToken(result.token)
    result.token
}
