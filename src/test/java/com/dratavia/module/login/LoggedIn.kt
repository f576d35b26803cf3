package com.dratavia.module.login

import backend.BackendServer
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** Makes (or finds) the account of [phone] through the app's LoginApi with the code the backend issued; the phone stays logged out. */
fun accountWithIssuedCode(phone: String) = runBlocking {
    LoginApiClient.api.sendMessageCode(phone, "86")
    LoginApiClient.api.loginByMessageCode(phone, "86", BackendServer.lastCode(phone)).data!!
}

/** Logs [phone] in through the app's LoginApi with the code the backend issued, and keeps the session as LoginActivity does. */
fun logInWithIssuedCode(phone: String): String {
    val result = accountWithIssuedCode(phone)
    AppSession.setDrataviaId(result.putaoid.toString())
    AppSession.setToken(result.token)
    return result.token
}

/** Logs [phone] in on this login screen with the code the backend issued, as its code page does. */
fun LoginActivity.logInWithCode(phone: String) {
    assertTrue(runBlocking { viewModel.sendMessageCode(phone) })
    handleLoginResult(runBlocking { viewModel.loginByMessageCode(BackendServer.lastCode(phone)!!) })
}

/** The main screen of [phone]'s account, logged in with a child profile of [name] ([gender]: 0 a boy, 1 a girl) born on [birth]. */
fun mainWithChild(phone: String, name: String, gender: Int, birth: String): MainActivity {
    BackendServer.start()
    AppSession.setPolicyInitialized(true)
    logInWithIssuedCode(phone)
    AppSettings.api.addUser(gender = gender, headPortrait = "", enName = name, birth = birth).blockingFirst()
    return mainFromStart()
}
