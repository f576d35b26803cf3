/*
 * Checks whether an HTTPS request to a fixed host gets an answer, blocking for up to about ten
 * seconds. As a Callable it can be passed to Observable.fromCallable and run off the main thread.
 */
package com.dratavia.abc.nhome

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable

object ConnectivityChecker : Callable<Boolean> {

    override fun call() = isServerReachable()

    fun isServerReachable(): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL("https://www.learning-portal.example").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()
            // A code of -1, which means no valid HTTP status could be read, also counts as
            // reachable.
            val res = connection.responseCode == HttpURLConnection.HTTP_OK
                    || connection.responseCode == -1
            connection.disconnect()
            res
        } catch (e: Throwable) {
            e.printStackTrace()
            connection?.disconnect()
            false
        }
    }
}
