package com.dratavia.abc.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.orhanobut.logger.Logger
import com.dratavia.core.AppSession
import com.dratavia.core.NetSecret
import com.dratavia.abc.nroom.NRoomView
import org.json.JSONException
import org.json.JSONObject

class RoomGameWebInterface(val activity: NRoomView?) {
    val handler = Handler(Looper.getMainLooper())


    @Throws(JSONException::class)
    @android.webkit.JavascriptInterface
    fun sendGrapes(params:String){
        Logger.i(params)
        val json = JSONObject(params)
        json.put("putaoid",AppSession.drataviaId)
        val ts = System.currentTimeMillis()/1000
        json.put("ts",ts)
        json.put("uuid",AppSession.deviceId)
        json.put("token",AppSession.activeToken)
        json.put("sign",NetSecret.stringFromJNI(AppSession.deviceId+AppSession.drataviaId+ts))
        json.put("from",AppSession.deviceType)
        val body = json.toString()
        handler.post {
            activity?.playAudio("getGrapesUrlResult($body)")
        }
    }
    @android.webkit.JavascriptInterface
    fun getUserInfo() {
        handler.post {
            // values are quoted so that they cannot break out of the script literal
            activity?.playAudio("sendClientResult({'name':${JSONObject.quote(AppSession.user?.eng_name.toString())},'image':${JSONObject.quote(AppSession.user?.photo.toString())}})")
        }
    }

    @android.webkit.JavascriptInterface
    fun closeH5FromApp() {
        handler.post {
            activity?.pausePlayback()
        }
    }

    @android.webkit.JavascriptInterface
    fun gameReady(){
        handler.post {
            activity?.resetScene()
        }
    }

    @android.webkit.JavascriptInterface
    fun hiddenBackButton(){
        handler.post{
            activity?.showExit()
        }
    }
}
