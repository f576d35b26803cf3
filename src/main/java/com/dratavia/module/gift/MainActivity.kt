/*
 * Screen that shows the login state, logs in on demand and opens GiftActivity with or without a
 * level and unit. A token LiveData observer keeps the label and login button current, so the
 * button hides whenever a token change leaves AppSession logged in.
 */
package com.dratavia.module.gift

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.chinese
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The label and button follow AppSession.isLogin(), not the token value, so the UI refreshes
        // whenever the token changes.
        AppSession.getTokenLiveData().observe(this, object : Observer<String?> {
            override fun onChanged(token: String?) {
                updateLoginState(token)
            }

            private fun updateLoginState(token: String?) {
                findViewById<TextView>(R.id.hello).text = "登录状态：${AppSession.isLogin()}"

                findViewById<Button>(R.id.denglu).VISIBLE_OR_GONE(!AppSession.isLogin())
            }
        })



        findViewById<Button>(R.id.denglu).onClick(click = LoginClickHandler)

        findViewById<Button>(R.id.jump).onClick {
            val intent = Intent(this, GiftActivity::class.java)
            // An empty argument array starts GiftActivity with no level or unit extras.
            intent.putArgs(arrayOf())
            startActivity(intent)
        }

        findViewById<Button>(R.id.jump26).onClick {
            val intent = Intent(this, GiftActivity::class.java)
            // Passes level 2 and unit 5 as extras through putArgs.
            intent.putArgs(arrayOf("level" to 2, "unit" to 5))
            startActivity(intent)
        }
    }

    /**
     * This is a stateless singleton shared by every click. Each click launches a new main-thread
     * coroutine that logs in and refreshes the user only when not already logged in.
     */
    object LoginClickHandler : (View) -> Unit {
        override fun invoke(view: View) {
            MainScope().launch {
                try {
                    if (!AppSession.isLogin()) {
                        EventTracker.login("13000000000", "PASSWORD_PLACEHOLDER")
                        EventTracker.refreshUser()
                    }
                } catch (e: Throwable) {
                    view.context.toast(e.chinese())
                    e.printStackTrace()
                }
            }
        }
    }


}
