/*
 * Shows activity_main, and a tap on the hello view calls _openLoginActivity with false and a
 * FlagListener whose onStateChanged does nothing.
 */
package com.dratavia.module.login

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratavia.abc.extensions._openLoginActivity
import com.dratavia.module.basic.FlagListener

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.hello).setOnClickListener {
            _openLoginActivity(object : FlagListener { override fun onStateChanged(flag: Boolean, newFlag: Boolean) {} }, false)
        }
    }

}
