/*
 * Collects Context extension helpers used across the app: toasts posted to the main thread,
 * status-bar sizing, local and system broadcasts, analytics events, package checks, gallery
 * registration and image download through Glide. Most are independent one-shot calls.
 * prepareOpenPage builds on sendLocalBroadcast, and shareImageToWechat hands a JSON payload to
 * startRouteActivity. notifyGallery and downloadOnly report back through optional callbacks. None
 * of the functions keeps state of its own between calls.
 */
package com.dratavia.abc.extensions

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.jiguang.analytics.android.api.CountEvent
import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dovar.dtoast.DToast
import com.google.gson.JsonObject
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.module.basic.R
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.put

import java.io.File

/**
 * Posts the toast through BaseApplication.runOnMainThread, so callers on any thread can use it;
 * the text goes into the R.id.tv_content_default view, centered on screen.
 */
fun Context.toast(msg: String) {
    BaseApplication.runOnMainThread {
        DToast.make(this)
                .setText(R.id.tv_content_default, msg)
                .setGravity(Gravity.CENTER)
                .show()
    }
}

/**
 * Sets the view's height to the status bar height, looked up by its framework dimen name; a null
 * view is left unchanged. Assigning layoutParams back is what makes the view apply the new height.
 */
fun Context.statusView(statusBar: View?) {
    val params = statusBar?.layoutParams
    params?.height = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
    statusBar?.layoutParams = params
}

/**
 * Returns pixels as a Float; dimenInt truncates toward zero, so 12.7 becomes 12.
 */
fun Context.dimen(id: Int) = resources.getDimension(id)

fun Context.dimenInt(id: Int) = dimen(id).toInt()

fun Context.sendLocalBroadcast(action: String,
                               vararg data: Pair<String, Any?>) {
    // putArgs turns the pairs into extras; LocalBroadcastManager keeps delivery inside this app's
    // process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action).putArgs(data))
}

fun Context.sendGlobalBroadcast(action: String) {
    // Unlike sendLocalBroadcast, this goes through the system to receivers of every kind.
    sendBroadcast(Intent(action))
}

/** Before a page opens: the FM playback pauses. */
fun Context.prepareOpenPage() {
    sendLocalBroadcast("com.dratavia.module.basic.fm.pause")
}

/** Deletes the cached copy of an audio url (the file AudioPlayer2 plays it from). */
fun Context.clearAudioCache(url: String) {
    File(StorageUtils.getAudioPath(), "abc.${url.md5()}").delete()
}

/**
 * Builds one count event named eventName and attaches each pair as a key/value before handing it
 * to the analytics SDK; with no pairs the event is sent bare.
 */
fun Context.sendMTAEvent(eventName: String, vararg props: Pair<String, String>) {
    JAnalyticsInterface.onEvent(this, CountEvent(eventName).apply {
        props.forEach {
            addKeyValue(it.first, it.second)
        }
    })
}

/**
 * Queries activities for an intent restricted to that package alone; a non-empty result counts as
 * present, while a null or empty one counts as absent.
 */
fun Context.packageExist(pg: String): Boolean {
    val intent = Intent().setPackage(pg)
    val list: List<ResolveInfo>? = packageManager
            .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS)
    return list != null && list.isNotEmpty()
}

/**
 * Passes type=share plus a JSON string holding the session value unchanged, shareType 1 and the
 * image url.
 */
fun Context.shareImageToWechat(imageUrl: String, session: Int) {
    startRouteActivity("wechat", Pair("type", "share"), "json" to JsonObject().put(
            "session" to session,
            "shareType" to 1,
            "imageUrl" to imageUrl).toString())
}

/**
 * Registers the file with the gallery and then runs callback; any exception is printed and
 * swallowed, in which case callback is not run.
 */
fun Context.notifyGallery(file: File, callback: (() -> Unit)?) {
    try {
        // Above API 28 the uri is whatever insert returns, which may be null; at API 28 and below
        // it comes from the older insertImage path.
        val uri: Uri? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Newer systems: copy into the public Pictures folder and register it with the MediaStore
            val localFile = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES),
                    "${file.name}.jpg")
            // An existing copy with the same name is kept, so a second call for the same file
            // never overwrites it.
            if (!localFile.exists()) {
                file.copyTo(localFile, true)
            }
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, localFile.name)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG")
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            values.put(MediaStore.Images.Media.DATA, localFile.absolutePath)
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            // insertImage returns the new entry's content url as a string; the query turns it back
            // into a file uri through its DATA column, and if that throws, the original file's uri
            // is used instead.
            val url = MediaStore.Images.Media.insertImage(
                    contentResolver,
                    file.absolutePath,
                    "${file.name}.jpg",
                    null
            )
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            try {
                contentResolver.query(Uri.parse(url), proj, null, null, null)?.use {
                    val actualImageColumnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    it.moveToFirst()
                    val imgPath = it.getString(actualImageColumnIndex)
                    Uri.fromFile(File(imgPath))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Uri.fromFile(file)
            }
        }
        // The scan broadcast is sent on both branches, even when uri is null.
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        callback?.invoke()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

/**
 * Fetches url into Glide's disk cache without decoding it and without the memory cache. On success
 * callback receives the cached File; on failure the error is only printed and callback is never
 * called. Both listener methods return false, so Glide's normal handling still runs.
 */
fun Context.downloadOnly(url: String, callback: ((File?) -> Unit)? = null) {
    Glide.with(this).run {
        applyDefaultRequestOptions(RequestOptions())
                .downloadOnly()
                .skipMemoryCache(true)
                .listener(object : RequestListener<File> {

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                        e?.printStackTrace()
                        return false
                    }

                    override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        callback?.invoke(resource)
                        return false
                    }
                })
                .load(url)
                .submit()
    }
}
