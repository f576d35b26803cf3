/*
 * Runs a Cocos lesson recording end to end under Robolectric. A fake H.264 encoder and a
 * tone-playing microphone are installed, then CourseActivity is started with a lesson fetched from
 * the test backend. The bridge methods are invoked reflectively, in the order the script calls
 * them. The test then polls the backend's stored objects for the playlist and segment uploaded
 * under the cosPath it chose, and finally waits for the local recording folder to empty. waitFor
 * couples each poll with advancing the paused main looper, so the activity's frame callbacks and
 * posted work keep moving while upload threads run.
 */
package com.dratavia.main_course

import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.module.step.StepApiClient
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.core.AppSession
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.login.logInWithIssuedCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LessonReplayRecordingTest {
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is in wall-clock time: 15 seconds real time, not looper time.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // The check runs only while the condition is still false, so a condition met late
            // still passes.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // The screen's clock moves on with the test's, so frames are drawn and posted work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // idleFor moves only the main looper's clock; the real sleep gives threads off the
            // main looper time to run.
            Thread.sleep(50)
        }
    }

    /** Calls a course bridge method by name, as the Cocos script does. */
    private fun cocos(method: String, arg: String) =
        CourseActivity::class.java.getDeclaredMethod(method, String::class.java).apply { isAccessible = true }.invoke(null, arg)

    @Test
    fun aRecordedCocosLessonIsUploadedAsAPlaylistAndItsSegment() {
        BackendServer.start()
        logInWithIssuedCode("13912340026")
        // A phone with an H.264 encoder, whose parent left recording on and earlier chose how the lesson is recorded.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.avc.encoder").setIsEncoder(true)
            .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).build()).build())
        // Written before the activity is built, so the stored choice is already in place when the
        // course screen starts.
        PreferenceHelper.putInt(CourseActivity.KEY_RECODER_TYPE, 2)
        speakIntoMicrophone()
        // The display draws a frame only as its clock moves on (the course screen's frame monitor asks for one after each).
        ShadowChoreographer.setPaused(true)
        // The lesson is read through the same API client the app uses and serialized with the
        // app's Gson, so the "course" extra has the shape the activity parses.
        val lesson = runBlocking { StepApiClient.api.getLessonDetail("1_1_1") }.lesson
        val intent = Intent(ApplicationProvider.getApplicationContext(), CourseActivity::class.java)
            .putExtra("course", AppSession.getGson().toJson(lesson))
            .putExtra("course_url", EventTracker.baseUrl + "/course_v2/course/lesson/lesson?cid=1_1_1")
        // setup() takes the activity through create, start and resume before any bridge call.
        Robolectric.buildActivity(CourseActivity::class.java, intent).setup()

        // deviceSize is called before startRecord, each with an empty argument, in the order the
        // script calls them.
        cocos("deviceSize", "")
        cocos("startRecord", "")
        // A lambda, so the folder is listed afresh on each poll; the .audio file appears only
        // after recording starts.
        val audio = { File(StorageUtils.getCourseVideoPath()).listFiles()!!.firstOrNull { it.name.endsWith(".audio") } }
        // 16 kHz 16-bit mono PCM is 16,000 × 2 = 32,000 bytes per second, so this waits for more
        // than one second of recorded tone.
        waitFor("the recorded voice") { (audio()?.length() ?: 0) > 32_000 }
        // Built from device type, lesson id, user id, the current time in seconds and "video/0".
        // The same path goes to stopRecord and forms the expected storage keys.
        val cosPath = "${AppSession.getDeviceType()}/1_1_1/${AppSession.getDrataviaId()}/${System.currentTimeMillis() / 1000}/video/0"
        cocos("stopRecord", """{"cosPath":"$cosPath"}""")

        // BackendServer keeps uploads under this prefix, so each key is the prefix plus cosPath
        // plus ".m3u8" or ".ts".
        val bucket = "cos/courses-replay-your_app_id/"
        waitFor("the uploaded playlist") { BackendServer.stored("$bucket$cosPath.m3u8") != null }
        val playlist = String(BackendServer.stored("$bucket$cosPath.m3u8")!!)
        // The playlist must list the segment's full public URL at the same cosPath, as a line of
        // its own.
        assertTrue(playlist, playlist.lines().contains("https://courses-replay-YOUR_APP_ID.cos.ap-beijing.myqcloud.com/$cosPath.ts"))
        // The segment is waited for separately after the playlist. It must be larger than 32,000
        // bytes, that is, hold more than a second of the recorded voice.
        waitFor("the uploaded segment") { BackendServer.stored("$bucket$cosPath.ts") != null }
        // The segment carries the recorded voice; nothing is left on the device.
        assertTrue(BackendServer.stored("$bucket$cosPath.ts")!!.size > 32_000)
        // Local cleanup is checked last, after both uploads are stored.
        waitFor("the local files to go") { File(StorageUtils.getCourseVideoPath()).listFiles()!!.isEmpty() }
    }
}
