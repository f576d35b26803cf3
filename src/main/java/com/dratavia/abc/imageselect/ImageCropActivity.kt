/*
 * Crops the image at the "path" extra with uCrop's UCropFragment and posts the saved file's path
 * as CommonBean("image", path) on the end live data. initView builds the fragment arguments,
 * places the fragment in the layout, and wires the cancel and finish buttons. The finish button
 * starts cropAndSaveImage, and uCrop reports the outcome back through onCropFinish. A failed crop
 * keeps the activity open, hides the buttons and shows an error message instead.
 */
package com.dratavia.abc.imageselect

import android.net.Uri
import com.dratavia.module.basic.postEnd
import com.dratavia.module.basic.getEndLiveData
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.CommonBean
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE
import com.yalantis.ucrop.UCropFragment
import com.yalantis.ucrop.UCropFragmentCallback
import java.io.File

class ImageCropActivity : BaseActivity <BaseViewModel>(), UCropFragmentCallback {

    override fun onCropFinish(result: UCropFragment.UCropResult?) {
        // A null result or any result code other than RESULT_OK takes the error branch.
        if (result != null && result.mResultCode == RESULT_OK) {
            // The output URI is read back from the result data; its path is the cache file chosen
            // in initView.
            getEndLiveData().postEnd(CommonBean("image", result.mResultData.getParcelableExtra<Uri>("com.yalantis.ucrop.OutputUri").path))
            finish()
        } else {
            findViewById<Group>(R.id.image_crop_buttons)?.GONE()
            findViewById<TextView>(R.id.image_error)?.VISIBLE()
            findViewById<TextView>(R.id.image_error)?.text = "裁剪错误，无法读取到图片。\n请检查存储权限是否完全授权。"
        }
    }

    override fun initView() {
        val path = intent.getStringExtra("path")

        // With no path extra, the activity shows a toast and closes before any fragment is
        // created.
        if (path == null) {
            this.toast("操作失败，请重试")
            finish()
            return
        }

        val fragment = UCropFragment()
        val args = Bundle()
        args.putParcelable("com.yalantis.ucrop.InputUri", Uri.fromFile(File(path)))
        // A millisecond-timestamp name gives each crop its own JPEG in cacheDir.
        args.putParcelable("com.yalantis.ucrop.OutputUri", Uri.fromFile(File(cacheDir, System.currentTimeMillis().toString() + ".jpg")))
        // A 1:1 ratio with a 500 pixel maximum on each side means, for example, that a 2000x2000
        // selection is saved at no more than 500x500.
        args.putFloat("com.yalantis.ucrop.AspectRatioX", 1f)
        args.putFloat("com.yalantis.ucrop.AspectRatioY", 1f)
        args.putInt("com.yalantis.ucrop.MaxSizeX", 500)
        args.putInt("com.yalantis.ucrop.MaxSizeY", 500)
        // uCrop's own bottom controls are hidden; the activity's cancel and finish buttons take
        // their place.
        args.putBoolean("com.yalantis.ucrop.HideBottomControls", true)
        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.image_crop_root, fragment)
            .commitAllowingStateLoss()

        findViewById<ImageView>(R.id.image_crop_cancel).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.image_crop_finish).onClick {
            // The crop is saved asynchronously, and its result comes back through onCropFinish,
            // not from this call.
            fragment.cropAndSaveImage()
        }
    }

    override fun isFullscreen(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.image_activity_crop
    }

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    /**
     * The loader callback does nothing here.
     */
    override fun loadingProgress(showLoader: Boolean) = Unit
}
