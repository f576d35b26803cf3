/*
 * Publishes a forced release on the test backend, starts the main screen and checks that the
 * update dialog cannot be closed. With no app store present, tapping the store button downloads
 * the APK and hands it to the installer through the app's FileProvider. Then checks the template
 * info's update decision: none for a client already at version 89, and a recommended but unforced
 * update once a newer unforced release exists.
 */
package com.dratavia.abc.dialog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.extensions.getUpdateInfo
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.mainFromStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class DownloadDialogTest {
    @Test
    fun aForcedUpdateFromTheTemplateCannotBeCancelledAndItsApkGoesToTheInstallerAndAnUpToDateClientIsOfferedNone() {
        BackendServer.start()
        BackendServer.publishRelease(89, "3.5.0", true)
        // Any free-space query on the course folder sees a million available blocks.
        ShadowStatFs.registerStats(StorageUtils.getCourseSubPath("1_1_1")!!, 1_000_000, 1_000_000, 1_000_000)
        val main = mainFromStart()
        eventually("the template") { AppSettings.currentTemplate != null }
        // Moves the main looper clock on two seconds so that work posted with a delay after the
        // template loads has run before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val dialog = main.supportFragmentManager.fragments.filterIsInstance<DownloadDialog>().single()
        val view = dialog.requireView()
        assertEquals("V3.5.0", view.findViewById<TextView>(R.id.download_app_title).text.toString())
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.download_close).visibility)
        assertFalse(dialog.isCancelable)

        view.findViewById<View>(R.id.open_app_store).performClick() // no app store here: the APK downloads
        val install = eventually("the installer") {
            // Drains started activities up to the first ACTION_VIEW intent, skipping other starts;
            // if there is none yet, eventually tries again.
            generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.dratavia.abc.huawei.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(install.data!!.path!!.endsWith("/DrataviaAbc.apk"))
        // Opening the file as a zip and finding a manifest entry shows the download is an APK
        // archive.
        val apk = ZipFile("${StorageUtils.getDownloadPath()}DrataviaAbc.apk")
        assertTrue(apk.getEntry("AndroidManifest.xml") != null)

        // a client at the forced release's version is offered nothing; a release not forced is only recommended to an older one
        assertFalse(AppSettings.api.getTemplateInfo("89").blockingFirst().getUpdateInfo().needToUpdate)
        // Version 90 is not forced, so the client at 89 is only recommended to update.
        BackendServer.publishRelease(90, "3.6.0", false)
        val older = AppSettings.api.getTemplateInfo("89").blockingFirst().getUpdateInfo()
        assertTrue(older.needToUpdate && !older.isForceUpdate)
    }
}
