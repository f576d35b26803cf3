/*
 * Acts as the client side of the monitor link: the bind callbacks store or clear a RoomMonitor
 * proxy, and the report methods forward calls to it. Before connection or after disconnection,
 * remoteService is null and each report is skipped silently. RemoteException is swallowed, so
 * reporting never throws to the caller.
 */
package com.dratavia.abc.nroom.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.dratavia.core.RoomMonitor
import com.dratavia.abc.utils.JsonHelper

class RoomServiceConnection : ServiceConnection {
    private var remoteService: RoomMonitor? = null

    override fun onServiceDisconnected(name: ComponentName?) {
        remoteService = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // For a null binder, AIDL asInterface returns null, which leaves reporting disabled.
        remoteService = RoomMonitor.Stub.asInterface(service)
    }

    fun reportNetDelay(url: String, latency: Long) {
        try {
            remoteService?.onNetDelay(url, latency)
        }
        catch (remote: RemoteException) {
            // ignore
        }
    }

    fun reportVideoPause(duration: Long, videoURL: String) {
        try {
            remoteService?.onVideoPause(duration, videoURL)
        }
        catch (remote: RemoteException) {
            // ignore
        }
    }

    fun reportAsrError(errorCode: Int) {
        try {
            remoteService?.onAsrError(errorCode)
        }
        catch (remote: RemoteException) {
            // ignore
        }
    }

    /**
     * Packs the pairs into one JSON string. For example, sendEvent("x", "a" to 1) sends an object
     * with key a, which the service posts under type "x".
     */
    fun sendEvent(type: String, vararg values: Pair<String, Any?>) {
        val j = JsonHelper()
        values.forEach { j.put(it.first, it.second) }
        try {
            remoteService?.onEvent(type, j.toJsonString())
        } catch (remote: RemoteException) {
            // ignore
        }
    }
}
