/*
 * Bridges a game page in a WebView to the NRoomView host, posting host calls onto the main looper
 * and replying by running script in the game view. sendGrapes enriches page JSON with session and
 * signing fields, getUserInfo returns the user's name and photo, and the rest forward close, ready
 * and back-button events.
 */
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
        // A leaner variant of the lesson bridge's sendGrapes: the same identity, ts and sign
        // fields but no version or device details; parsing still happens before the post, so bad
        // JSON throws on the calling thread.
        val json = JSONObject(params)
        json.put("putaoid",AppSession.getDrataviaId())
        val ts = System.currentTimeMillis()/1000
        json.put("ts",ts)
        json.put("uuid",AppSession.getDeviceId())
        json.put("token",AppSession.getActiveToken())
        json.put("sign",NetSecret.stringFromJNI(AppSession.getDeviceId()+AppSession.getDrataviaId()+ts))
        json.put("from",AppSession.getDeviceType())
        val body = json.toString()
        handler.post {
            activity?.runGameScript("getGrapesUrlResult($body)")
        }
    }
    @android.webkit.JavascriptInterface
    fun getUserInfo() {
        handler.post {
            // values are quoted so that they cannot break out of the script literal
            activity?.runGameScript("sendClientResult({'name':${JSONObject.quote(AppSession.getUser()?.eng_name.toString())},'image':${JSONObject.quote(AppSession.getUser()?.photo.toString())}})")
        }
    }

    @android.webkit.JavascriptInterface
    fun closeH5FromApp() {
        handler.post {
            activity?.closeGame()
        }
    }

    @android.webkit.JavascriptInterface
    fun gameReady(){
        handler.post {
            activity?.onGameReady()
        }
    }

    @android.webkit.JavascriptInterface
    fun hiddenBackButton(){
        handler.post{
            activity?.hideWebBackButton()
        }
    }
}
