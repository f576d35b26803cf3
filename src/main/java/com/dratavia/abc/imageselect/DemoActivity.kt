/*
 * Shows a single full-screen ImageView. A tap opens ImageSelectActivity, and the image shown is
 * the file whose path arrives as a CommonBean from "image" on the shared end live data. The
 * activity registers itself with observeForever in onCreate, which is not tied to the lifecycle,
 * so the removeObserver in onDestroy is what stops updates after the activity is gone.
 */
package com.dratavia.abc.imageselect

import android.content.Intent
import com.dratavia.module.basic.getEndLiveData
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.dratavia.abc.extensions.putArgs
import com.dratavia.module.basic.CommonBean
import java.io.File

class DemoActivity : FragmentActivity(), Observer<Any?> {

    private lateinit var imageView: ImageView

    override fun onChanged(it: Any?) {
        // Posted values must be CommonBean or null; any other type fails this cast.
        showImage(it as CommonBean?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageView = ImageView(this)
        imageView.setBackgroundColor(Color.WHITE)
        imageView.setOnClickListener {
            val intent = Intent(this, ImageSelectActivity::class.java)
            intent.putArgs(emptyArray())
            startActivity(intent)
        }
        setContentView(imageView)
        getEndLiveData().observeForever(this)
    }

    fun showImage(it: CommonBean?) {
        // Events from other sources, such as the wechat ones, are ignored. For image events,
        // action holds a local file path.
        if (it?.from == "image") {
            // The path is wrapped as a file URI, the same form ImageCropActivity posts.
            imageView.setImageURI(Uri.fromFile(File(it.action)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        getEndLiveData().removeObserver(this)
    }
}
