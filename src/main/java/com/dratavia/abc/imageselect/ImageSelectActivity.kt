/*
 * Shows a picker that lets the user take an image from the gallery (request 6001) or the camera
 * (request 6002). Each path is either handed to ImageCropActivity when the "crop" extra is set, or
 * posted to the end LiveData as CommonBean("image", path). An observer of that LiveData either
 * uploads the file, when the "upload" extra is set, or returns the path directly. The result is
 * carried as the action string of the result Intent. cameraFile links the camera click to its
 * result and is saved across recreation. finish is overridden to play exit animations, while the
 * result paths call super.finish to skip them.
 */
package com.dratavia.abc.imageselect

import android.app.Activity
import com.dratavia.module.basic.observeLifecycleForever
import com.dratavia.module.basic.getEndLiveData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.toast
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.CommonBean
import com.dratavia.module.basic.postEnd
import com.dratavia.module.basic.extension.listener
import com.dratavia.module.basic.extension.checkCameraPermission
import com.dratavia.module.basic.extension.checkWritePermission
import com.dratavia.module.basic.view.RoundTextView
import com.yalantis.ucrop.UCropFragment
import com.yalantis.ucrop.UCropFragmentCallback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

@BindPath(name = "image/select")
class ImageSelectActivity : BaseActivity<BaseViewModel>(), UCropFragmentCallback {
    /**
     * Set just before the camera launches and read in onActivityResult for request 6002; the
     * camera writes the photo here through a FileProvider Uri.
     */
    private var cameraFile: File? = null

    /**
     * Becomes true on the first finish call so that later calls made while the exit animation runs
     * can be ignored.
     */
    private var exitStarted = false

    override fun getLayoutId(): Int {
        return R.layout.image_activity_selecte
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending photo target, since the activity can be recreated while the camera
        // app is in front.
        savedInstanceState?.getString("cameraFile")?.let { cameraFile = File(it) }
        // Fullscreen only means that landscape was requested; in every other case the translucent
        // navigation flag is cleared.
        if (!isFullscreen()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraFile?.let { outState.putString("cameraFile", it.absolutePath) }
    }

    override fun isFullscreen(): Boolean {
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                6001 -> {
                    // An unresolved path becomes an empty string rather than null before it is
                    // sent on.
                    val path = ImagePathResolver.resolvePath(data!!, this) ?: ""
                    // The "crop" and "upload" flags come from the Intent that started this
                    // activity, not from the result data.
                    if (intent.getBooleanExtra("crop", false)) {
                        Intent(this,ImageCropActivity::class.java).apply {
                            putArgs(
                                arrayOf("path" to path)
                            )
                            startActivity(this)
                        }
                    } else {
                        getEndLiveData().postEnd(
                            CommonBean("image", path)
                        )
                    }
                }
                6002 -> {
                    // Null when cameraFile was never set or was not restored.
                    val path = cameraFile?.absolutePath
                    if (intent.getBooleanExtra("crop", false)) {
                        Intent(this,ImageCropActivity::class.java).apply {
                            putArgs(
                                arrayOf("path" to path)
                            )
                            startActivity(this)
                        }
                    } else {
                        getEndLiveData().postEnd(
                            CommonBean("image", path)
                        )
                    }
                }
            }

        }
        // The superclass gets every result, including cancelled results and unknown request codes.
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun finish() {
        // Returns early only when an exit has already started and the root's animation exists and
        // has not ended; any other finish call starts the exit sequence.
        if (exitStarted && findViewById<LinearLayout>(R.id.image_root)?.animation != null && findViewById<LinearLayout>(
                R.id.image_root
            )?.animation?.hasEnded() != true
        ) return
        exitStarted = true
        lifecycleScope.launch {
            findViewById<LinearLayout>(R.id.image_root)?.apply {
                startAnimation(AnimationUtils.loadAnimation(this@ImageSelectActivity, R.anim.push_bottom_out).apply {
                    // fillAfter keeps both views in their final animated state during the 300 ms
                    // wait, until super.finish runs.
                    fillAfter = true
                })
            }
            findViewById<View>(R.id.image_bg)?.apply {
                startAnimation(AlphaAnimation(1f, 0f).apply {
                    duration = 300L
                    fillAfter = true
                })
            }
            // The wait matches the 300 ms background fade, so the activity closes only once the
            // fade has run.
            delay(300L)
            super.finish()
        }
    }

    override fun initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.navigationBarColor = Color.WHITE
        }
        findViewById<LinearLayout>(R.id.image_root).apply {
            startAnimation(AnimationUtils.loadAnimation(this@ImageSelectActivity, R.anim.push_bottom_in).apply {
                listener({
                    alpha = 1f
                })
            })
        }
        findViewById<View>(R.id.image_bg).apply {
            startAnimation(AlphaAnimation(0f, 1f).apply {
                duration = 300L
                listener({
                    alpha = 1f
                })
            })
        }
        findViewById<View>(R.id.image_cancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.image_bg).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<RoundTextView>(R.id.image_photo).setOnClickListener {
            // The gallery picker is launched only after the write-permission check lets its
            // callback run.
            checkWritePermission("允许读写设备上的照片，才能正常读取相册图片。"){
                Intent(Intent.ACTION_PICK).apply {
                    type = "image/*"
                    startActivityForResult(this, 6001)
                }
            }
        }

        findViewById<TextView>(R.id.image_camera).setOnClickListener {
            checkCameraPermission("允许相机权限，才能正常打开相机拍照。"){
                // Each photo gets a new cache file named by the current time in milliseconds. The
                // Uri is built with the "$packageName.fileprovider" authority, which FileProvider
                // must have declared for the camera app to write to it.
                cameraFile = File(cacheDir, "${System.currentTimeMillis()}.jpg")
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(
                        MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            this@ImageSelectActivity,
                            "$packageName.fileprovider",
                            cameraFile!!
                        )
                    )
                    startActivityForResult(this, 6002)
                }
            }
        }

        // Only beans whose from is "image" are handled, and action.action is read as the file path
        // to return or upload.
        getEndLiveData().observeLifecycleForever(this, Observer { action ->
            if (action != null && action.from == "image") {
                if (intent.getBooleanExtra("upload", false)) {
                    val file = File(action.action)
                    showTaotaoLoading("正在上传", {
                        // Any thrown exception, including the check below, shows a toast and
                        // finishes without calling setResult, so the caller gets RESULT_CANCELED.
                        runCatching {
                            val result = ImageUploadApiHolder.api.uploadImage(
                                MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))
                            )
                            // Any code other than 200 throws IllegalStateException and takes the
                            // failure branch.
                            check(result.code == 200) { "" }
                            // The uploaded image's URL is returned as the action string of the
                            // result Intent.
                            setResult(Activity.RESULT_OK, Intent(result.imageUrl))
                            // super.finish is called directly, which skips the exit animation in
                            // the overridden finish.
                            super.finish()
                        }.onFailure {
                            toast("图片上传失败，请重试。")
                            super.finish()
                        }
                    })
                } else {
                    // Without upload, the local path itself is returned as the action of the
                    // result Intent.
                    setResult(Activity.RESULT_OK, Intent(action.action))
                    super.finish()
                }

            }
        })
    }

    override fun onCropFinish(result: UCropFragment.UCropResult?) {
    }

    override fun loadingProgress(showLoader: Boolean) {
    }
}
