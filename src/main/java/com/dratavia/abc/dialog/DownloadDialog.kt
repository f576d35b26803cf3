/*
 * Shows an update prompt built from an UpdateInfo. When no app store can be opened, it downloads
 * the new APK itself and hands it to the system installer. Setup deletes any earlier copy of the
 * APK. The store button then either leaves for a store or swaps itself for a
 * DownloadProgressButton, whose listener is wired up and clicked at once. That click checks free
 * space and the URL, then starts an Rx stream over an OkHttp call that writes the file and sends
 * percent progress to the button on the main thread. Completion launches the install intent, an
 * error resets the button, and destroying the view disposes the stream, which cancels the call.
 */
package com.dratavia.abc.dialog

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.api.ApiClient
import com.dratavia.abc.bean.UpdateInfo
import com.dratavia.abc.extensions.canOpenAppStore
import com.dratavia.abc.extensions.toAppStore
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.showMessageDialog
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.abc.view.DownloadProgressButton
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DownloadDialog : BaseDialogFragment<UpdateInfo?>() {
    private val isKidMode = context?.canOpenAppStore() ?: false
    override fun getLayoutId() = R.layout.dialog_download_app

    /**
     * Holds the running download so onDestroyView can dispose it; each call to doDownload replaces
     * it.
     */
    private var disposable: Disposable? = null

    override fun setupViews() {
        // The download and install steps share this fixed target path; a file left there from
        // before this dialog is removed before any download starts.
        val file = File("${StorageUtils.getDownloadPath()}DrataviaAbc.apk")
        if (file.exists()) {
            file.delete()
        }

        requireView().findViewById<TextView>(R.id.download_app_title).text = data?.title
        requireView().findViewById<TextView>(R.id.download_app_content).text = data?.content
        requireView().findViewById<TextView>(R.id.open_app_store).setOnClickListener {
            // No app store could be opened: download the APK directly instead
            if (context?.toAppStore() == false) {
                // Swaps the store button for the progress button; setupDownloadButton then starts
                // the download straight away.
                requireView().findViewById<TextView>(R.id.open_app_store).gone()
                requireView().findViewById<DownloadProgressButton>(R.id.download_app_but).visible()
                setupDownloadButton(file)
            }

        }
        // A forced update leaves no way to close: the close icon is made invisible, keeping its
        // layout space, and gets no listener.
        if (data?.isForceUpdate == true) {
            requireView().findViewById<ImageView>(R.id.download_close).invisible()
        } else {
            requireView().findViewById<ImageView>(R.id.download_close).setOnClickListener {
                dismiss()
            }
        }
        requireView().findViewById<TextView>(R.id.download_app_title).text = "V${data?.version}"
    }

    /**
     * Registers the progress button's listener and fires it with performClick, so the download
     * begins without a second tap.
     */
    private fun setupDownloadButton(file: File) {
        val downloadApp = requireView().findViewById<DownloadProgressButton>(R.id.download_app_but)
        downloadApp.setOnDownLoadClickListener(object : DownloadProgressButton.DownloadProgressListener {
            override fun onClick() {
                if (!StorageUtils.hasEnoughSpace()) {
                    context?.showMessageDialog("手机存储空间不足，无法进行下载，请清理手机空间后再试。", "警告")
                    return
                }
                // A null or empty URL ends the dialog with a toast instead of starting a request.
                if (data?.update_url != null && (data?.update_url?.length ?: 0) > 0) {
                    doDownload(file, data?.update_url ?: "")
                } else {
                    toast("下载失败，下载路径不存在")
                    dismissAllowingStateLoss()
                }
            }

            // Only onFinish and the stream's completion lead to installApk; pause and cancel do
            // nothing.
            override fun onFinish() {
                installApk(file)
            }

            override fun onPause() {
            }

            override fun onCancel() {
            }
        })
        downloadApp.performClick()
    }


    private fun doDownload(file: File, url: String) {
        com.orhanobut.logger.Logger.d("download url = $url")
        // Clears any partial file from an earlier failed attempt before the new request is made.
        if (file.exists()) {
            file.delete()
        }
        // subscribeOn only moves the enqueue call onto the io scheduler; values arrive on OkHttp's
        // callback thread, and observeOn brings each progress value to the main thread, where the
        // button is updated.
        disposable = Observable.create(FileDownloadSubscriber(url, file))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                requireView().findViewById<DownloadProgressButton>(R.id.download_app_but).setProgress(it)
            }, {
                it.printStackTrace()
                com.orhanobut.logger.Logger.d("download error = $it")
                toast("下载出错(${it.localizedMessage})，请重试")
                // Reset returns the button from its progress state after a failure.
                requireView().findViewById<DownloadProgressButton>(R.id.download_app_but).reset()
            }) {
                installApk(file)
            }
    }

    override fun releaseResources() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing triggers the emitter's cancellable, which cancels the OkHttp call so no more
        // bytes are written after the view is gone.
        disposable?.dispose()
    }

    // Writes the response of url into file, emitting the progress in percent
    private class FileDownloadSubscriber(private val url: String, private val file: File) : ObservableOnSubscribe<Int> {
        /**
         * Each subscription makes its own call; setCancellable ties disposal to cancel, and
         * enqueue returns at once, so the work continues on OkHttp's dispatcher.
         */
        override fun subscribe(e: ObservableEmitter<Int>) {
            val downloadCall = ApiClient.httpClient.newCall(Request.Builder().url(url).build())
            e.setCancellable { downloadCall.cancel() }
            downloadCall.enqueue(object : Callback {
                override fun onFailure(call: Call, ex: IOException) {
                    // An error emitted after disposal would go to RxJava's global error handler,
                    // so errors are dropped once the subscriber has gone.
                    if (!e.isDisposed) e.onError(ex)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            response.close()
                            // A non-2xx status becomes an IOException, which the catch below
                            // handles like any other failure.
                            throw IOException("HTTP ${response.code()}")
                        }
                        // Emits 0 before any bytes arrive, so the progress shown starts from zero.
                        e.onNext(0)
                        val buffer = ByteArray(2048)
                        val inputStream = response.body()?.byteStream()
                        var sum = 0L
                        // contentLength is -1 when the server sends no length; total is then not
                        // positive, and every progress value is 0 until completion.
                        val total = response.body()?.contentLength() ?: 0L
                        val fileOutputStream = FileOutputStream(file)
                        inputStream.use { input ->
                            fileOutputStream.use { output ->
                                while (true) {
                                    val read = input?.read(buffer)!!
                                    if (read == -1) {
                                        break
                                    }
                                    output.write(buffer, 0, read)
                                    sum += read.toLong()
                                    // Example: total 4096 and sum 2048 gives 2048 / 4096 * 100 =
                                    // 50. The float division keeps integer division from rounding
                                    // each step down to 0.
                                    val progress = if (total > 0) (sum * 1.0f / total * 100).toInt() else 0
                                    if (AppSession.isDebug()) {
                                        println("$url  $progress")
                                    }
                                    e.onNext(progress)
                                }
                            }
                            fileOutputStream.flush()
                        }
                        // Completion comes after both use blocks, so both streams are closed
                        // before the install step runs on the main thread.
                        e.onComplete()
                    } catch (ex: Throwable) {
                        if (!e.isDisposed) e.onError(ex)
                    }
                }
            })
        }
    }

    /**
     * Opens the system installer for the downloaded file; NEW_TASK lets the installer start in its
     * own task.
     */
    private fun installApk(file: File) {
        val install = Intent(Intent.ACTION_VIEW)
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val apkUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判断版本大于等于7.0
            // 生成文件的uri
            apkUri = FileProvider.getUriForFile(requireContext(), "com.dratavia.abc.huawei.fileprovider", file)
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)   //添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            // Before Android 7.0, a plain file URI is passed to the installer directly.
            apkUri = Uri.fromFile(file)
        }
        install.setDataAndType(apkUri, "application/vnd.android.package-archive")
        startActivity(install)
    }
}
