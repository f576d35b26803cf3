/*
 * Walks the profile dialog on the mine page end to end: avatar through the image picker and
 * cropper, name through the naming screen, gender by radio button and birthday by the date picker.
 * It then saves and checks the user stored on the test backend. Each child screen is built by hand
 * from the intent the previous one started. Its result is fed back with receiveResult, because
 * Robolectric does not deliver activity results between built activities by itself. Storage
 * permissions are granted up front for the picker.
 */
package com.dratavia.abc.nhome.dialog

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import backend.BackendServer
import com.dratavia.abc.imageselect.ImageCropActivity
import com.dratavia.abc.imageselect.ImageSelectActivity
import com.dratavia.abc.set.UserInfoActivity
import com.dratavia.eventually
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.abc.nlogin.info.LoginInfoActivity
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.module.login.logInWithIssuedCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class UserDialogTest {
    /**
     * Flattens the fragment tree depth first, each fragment followed by all its child fragments,
     * so a dialog nested inside another fragment is still found.
     */
    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    /**
     * Waits until anything was started from activity, then drains started intents in order and
     * returns the first whose component is target; intents before it are consumed. If none
     * matches, the sequence ends at null and first throws NoSuchElementException.
     */
    private fun startedFor(activity: Activity, target: Class<*>): Intent {
        eventually("${target.simpleName} to start", stepMs = 0) { shadowOf(activity).peekNextStartedActivity() != null }
        return generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component?.className == target.name }
    }

    @Test
    fun theMinePageDialogSavesANewAvatarNameGenderAndBirthday() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345683")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Resolves the route's activity class into an intent, but the activity built from it is
        // UserInfoActivity, with that intent only as its start intent.
        val mine = Intent(RuntimeEnvironment.getApplication(), DrataviaRoute.instance.getActivityClazz("app/mine"))
        val main = Robolectric.buildActivity(UserInfoActivity::class.java, mine).setup().get()
        // a child with no name yet: the mine page opens the dialog by itself
        eventually("the profile dialog", stepMs = 0) { main.supportFragmentManager.all().any { it is UserDialog } }
        val dialog = main.supportFragmentManager.all().first { it is UserDialog }.requireView()

        dialog.findViewById<View>(R.id.useredit_head).performClick()
        val pick = startedFor(main, ImageSelectActivity::class.java)
        val select = Robolectric.buildActivity(ImageSelectActivity::class.java, pick).setup().get()
        select.findViewById<View>(R.id.image_photo).performClick()
        // Runs pending main-thread work so the photo button's click has started its picking
        // request before that request is read back.
        shadowOf(Looper.getMainLooper()).idle()
        // Writes a 40 by 30 PNG into the picker's cache dir to be returned as the chosen image.
        val picture = File(select.cacheDir, "kid.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Answers the picker's own request with RESULT_OK and that file's URI, after which the
        // picker starts the crop screen.
        shadowOf(select).receiveResult(shadowOf(select).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, startedFor(select, ImageCropActivity::class.java)).setup().get()
        crop.findViewById<View>(R.id.image_crop_finish).performClick()
        // The picker sets its result only after the crop finishes and the upload completes, so
        // this waits for a result intent.
        eventually("the upload", stepMs = 0) { shadowOf(select).resultIntent != null }
        shadowOf(main).receiveResult(pick, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The uploaded image's address comes back in the result intent's action, and the user's
        // saved photo is later expected to equal it.
        val photo = shadowOf(select).resultIntent.action!!

        dialog.findViewById<View>(R.id.useredit_name).performClick()
        val naming = Robolectric.buildActivity(LoginInfoActivity::class.java, startedFor(main, LoginInfoActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        naming.findViewById<EditText>(R.id.editName).setText("Mia")
        naming.findViewById<View>(R.id.button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The naming screen's result is delivered to the mine page against the naming screen's own
        // start intent, matching how the pick result was delivered.
        shadowOf(main).receiveResult(naming.intent, shadowOf(naming).resultCode, shadowOf(naming).resultIntent)

        dialog.findViewById<View>(R.id.user_girl_rb).performClick()
        dialog.findViewById<View>(R.id.useredit_birth).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2018, 5, 1) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<View>(R.id.useredit_save).performClick()

        eventually("the mine page to show the name", stepMs = 0) { main.findViewById<TextView>(R.id.set_name_tv)?.text == "Mia" }
        val user = AppSettings.api.getUser().blockingFirst()
        // Gender 1 is the value expected after clicking the girl radio button.
        assertEquals(listOf("Mia", 1, photo), listOf(user.eng_name, user.gender, user.photo))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").parse("2018-06-01")!!.time, user.birth)
        // The upload is looked up in backend storage by the part after /upload/ with upload/ put
        // back in front; for example .../upload/a.png becomes upload/a.png.
        assertNotNull(BackendServer.stored(photo.substringAfter("/upload/").let { "upload/$it" }))
    }
}
