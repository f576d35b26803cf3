/*
 * Starts the image picker with crop and upload on, plays the camera, finishes the crop and checks
 * that the picker returns the uploaded URL. The test writes an 80x60 JPEG to the camera's output
 * uri itself and returns OK with no data. The crop screen is then built from the intent the picker
 * started. The stored upload must decode as a square as tall as the shot's shorter side.
 */
package com.dratavia.abc.imageselect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import backend.BackendServer
import com.dratavia.abc.extensions.putArgs
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageSelectActivityTest {
    @Test
    fun aCameraShotIsCroppedSquareUploadedAndItsUrlReturned() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345691")
        val app = RuntimeEnvironment.getApplication()
        // Granted before the picker starts, so a camera permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // as the profile dialog starts it: route image/select with crop and upload
        val start = Intent(app, DrataviaRoute.instance.getActivityClazz("image/select")).putArgs(arrayOf("crop" to true, "upload" to true))
        val select = Robolectric.buildActivity(ImageSelectActivity::class.java, start).setup().get()

        select.findViewById<View>(R.id.image_camera).performClick()
        // peek leaves the request queued, so the next line can still take it.
        eventually("the camera") { shadowOf(select).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(select).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // the camera writes its shot through the FileProvider uri it was given and returns no data
        val shot = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(shot)!!.use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Null data matches a camera that wrote to EXTRA_OUTPUT, so the picker must read the shot
        // from that uri.
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, null)

        eventually("the crop screen") { shadowOf(select).peekNextStartedActivity() != null }
        // startedFrom skips other starts and returns the first intent for ImageCropActivity; the
        // test builds that activity itself from the intent.
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, startedFrom(select, ImageCropActivity::class.java)).setup().get()
        crop.findViewById<View>(R.id.image_crop_finish).performClick()

        eventually("the upload") { shadowOf(select).resultIntent != null }
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The picker returns the URL as the result intent's action; the part after /upload/ names
        // the file the test backend stored.
        val url = shadowOf(select).resultIntent.action!!
        val stored = BackendServer.stored("upload/" + url.substringAfter("/upload/"))!!
        // The 80x60 shot cropped to a square gives 60x60.
        BitmapFactory.decodeByteArray(stored, 0, stored.size).run { assertEquals(listOf(60, 60), listOf(width, height)) }
    }
}
