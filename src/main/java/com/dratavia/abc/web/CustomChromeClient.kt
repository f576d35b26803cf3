/*
 * Connects a web page's browser callbacks to the hosting WebFragment. Full-screen video is laid
 * over the webRoot container in landscape and removed on hide, and page titles go to the parent
 * activity's title. File uploads open the "image/select" route. The waiting upload callback, in
 * either the array form or the single-Uri form, is parked in a field until the picked path comes
 * back and is cleared once answered. The picker's finish hook answers any callback still pending
 * with null.
 */
package com.dratavia.abc.web

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.orhanobut.logger.Logger
import com.dratavia.core.R
import com.dratavia.abc.extensions.startRouteActivityForResult
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.extension.removeFromParent
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import java.io.File

class CustomChromeClient(private val fragment: WebFragment) : WebChromeClient() {
    private var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null
    private var customView: View? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Set by onShowFileChooser and kept until a picked file arrives or cancelPendingUploads runs.
     */
    private var filePathCallback: ValueCallback<Array<Uri>?>? = null

    override fun onHideCustomView() {
        // Portrait is restored only when the host is a BaseActivity reporting portrait; otherwise
        // the landscape set in onShowCustomView remains.
        if ((fragment.activity as? BaseActivity<*>)?.isPortrait() == true) {
            fragment.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        customView?.removeFromParent()
        // Tells the engine the overlay is gone, after its view has left the layout.
        customViewCallback?.onCustomViewHidden()
    }

    override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
        customViewCallback = callback
        customView = view
        fragment.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        view?.setBackgroundColor(Color.BLACK)
        // Adds a full-size overlay on top of the fragment's root; requireView throws if the
        // fragment has no view yet.
        fragment.requireView().findViewById<FrameLayout>(R.id.webRoot)
            .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        val activity = fragment.parentActivity
        activity?.setTitleText(title)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>?>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        filePathCallback = callback
        launchFilePicker()
        // Returning true claims the request, so the callback must later receive either a value or
        // null.
        return true
    }

    private fun launchFilePicker() {
        val activity = fragment.activity ?: return
        activity.startRouteActivityForResult("image/select") { data ->
            filePathCallback?.let { callback ->
                val fileUri = Uri.fromFile(File(data.action))
                val uri = Array(1) { fileUri }
                Logger.d("choosePicture path = $fileUri")
                callback.onReceiveValue(uri)
                filePathCallback = null
            }

            uploadMessage?.let { callback ->
                callback.onReceiveValue(Uri.fromFile(File(data.action)))
                uploadMessage = null
            }
        }?.setOnFinish {
            // Callbacks already answered above were set to null, so only unanswered ones receive
            // null here.
            cancelPendingUploads()
        }
    }

    private fun cancelPendingUploads() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        uploadMessage?.onReceiveValue(null)
        uploadMessage = null
    }

    /**
     * Single-Uri entry point; it shares launchFilePicker with onShowFileChooser.
     */
    override fun openFileChooser(valueCallback: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        uploadMessage = valueCallback
        launchFilePicker()
    }
}
