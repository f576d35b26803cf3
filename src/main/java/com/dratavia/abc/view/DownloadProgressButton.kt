package com.dratavia.abc.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A button that shows the download progress as its text. A tap before any progress starts the
 * download, a tap while it runs pauses it, and a tap once it reached 100 finishes it.
 */
class DownloadProgressButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface DownloadProgressListener {
        fun onClick()
        fun onFinish()
        fun onPause()
        fun onCancel()
    }

    private var listener: DownloadProgressListener? = null
    private var progress = -1

    init {
        text = "下载"
        setOnClickListener {
            when {
                progress >= 100 -> listener?.onFinish()
                progress >= 0 -> listener?.onPause()
                else -> listener?.onClick()
            }
        }
    }

    fun setOnDownLoadClickListener(listener: DownloadProgressListener?) {
        this.listener = listener
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, 100)
        text = if (this.progress >= 100) "安装" else "${this.progress}%"
    }

    fun reset() {
        progress = -1
        text = "下载"
    }
}
