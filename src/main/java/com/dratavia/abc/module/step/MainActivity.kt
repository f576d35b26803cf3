/*
 * Launcher screen that opens CourseStepActivity with a "cid" argument chosen in one of three ways.
 * The cid can come from the logged-in user's course position, from one of three fixed buttons, or
 * from text typed into an input field. The download repository is initialised on creation, before
 * any of these buttons can start a course.
 */
package com.dratavia.abc.module.step

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.toast
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.extension.chinese
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Initialised here in onCreate so it is ready before any click handler below starts a
        // CourseStepActivity.
        DownloadRepository.init(this)

        findViewById<TextView>(R.id.stepMainClick).setOnClickListener {
            MainScope().launch {
                // When no session exists, this logs in with fixed credentials and refreshes the
                // user. A failure is shown as a toast, and the click still continues to the user
                // lookup below.
                if (!AppSession.isLogin()){
                    try {
                        EventTracker.login("13800000000", "PASSWORD_PLACEHOLDER")
                        EventTracker.refreshUser()
                    } catch (e: Throwable) {
                        toast(e.chinese())
                        e.printStackTrace()
                    }
                }

                // Nothing opens if there is no user or the user has no course position, for
                // example after a failed login.
                AppSession.getUser()?.course_position?.let { course_position ->
                    val intent = Intent(this@MainActivity, CourseStepActivity::class.java)
                    // The cid joins level, unit and lesson with underscores: level 2, unit 3,
                    // lesson 1 gives "2_3_1", the same form the fixed buttons below use.
                    intent.putArgs(arrayOf("cid" to "${course_position.level}_${course_position.unit}_${course_position.lesson}"))
                    this@MainActivity.startActivity(intent)
                }
            }

        }

        // These fixed shortcuts open lessons 1_1_1, 2_2_2 and 3_3_3 directly, without the login
        // step used above.
        findViewById<Button>(R.id.cid111).setOnClickListener {
            val intent = Intent(this@MainActivity, CourseStepActivity::class.java)
            intent.putArgs(arrayOf("cid" to "1_1_1"))
            this@MainActivity.startActivity(intent)
        }

        findViewById<Button>(R.id.cid222).setOnClickListener {
            val intent = Intent(this@MainActivity, CourseStepActivity::class.java)
            intent.putArgs(arrayOf("cid" to "2_2_2"))
            this@MainActivity.startActivity(intent)
        }

        findViewById<Button>(R.id.cid333).setOnClickListener {
            val intent = Intent(this@MainActivity, CourseStepActivity::class.java)
            intent.putArgs(arrayOf("cid" to "3_3_3"))
            this@MainActivity.startActivity(intent)
        }

        findViewById<Button>(R.id.jump).setOnClickListener {
            // The input is trimmed, and blank or whitespace-only text opens nothing. Otherwise the
            // text is passed as the cid exactly as typed.
            findViewById<EditText>(R.id.input).text.toString().trim().also {
                if (it.isNotEmpty()) {
                    val intent = Intent(this@MainActivity, CourseStepActivity::class.java)
                    intent.putArgs(arrayOf("cid" to it))
                    this@MainActivity.startActivity(intent)
                }
            }
        }
    }

}
