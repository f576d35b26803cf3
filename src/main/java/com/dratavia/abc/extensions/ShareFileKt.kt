/*
 * Maps a string to a fixed file named by md5() of the string: above API 28 the name gets ".jpg"
 * and lives in external storage's Pictures folder, otherwise it sits in StorageUtils' "share"
 * directory.
 */
package com.dratavia.abc.extensions

import android.os.Build
import android.os.Environment
import com.dratavia.abc.utils.StorageUtils
import java.io.File

fun String.shareImageFile(): File {
    val name = "${this.md5()}${if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) ".jpg" else ""}"
    val parent = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        File(Environment.getExternalStorageDirectory(), "Pictures").absolutePath
    } else StorageUtils.resolveDirPath("share")
    return File(parent, name)
}
