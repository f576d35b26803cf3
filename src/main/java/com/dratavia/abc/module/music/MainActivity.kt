/*
 * Entry screen whose one button opens MusicActivity. The intent carries an empty argument array
 * added through the putArgs extension.
 */
package com.dratavia.abc.module.music

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratavia.abc.extensions.putArgs

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<TextView>(R.id.toMusic).setOnClickListener {
            val intent = Intent(this, MusicActivity::class.java)
            intent.putArgs(emptyArray())
            startActivity(intent)
        }
    }
}
