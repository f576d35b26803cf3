/*
 * Turns the Intent returned by an image picker into a filesystem path by reading the MediaStore
 * DATA column. resolvePath picks the document-aware route on API 19+ and the plain query below
 * that. Both routes go through queryDataColumn, which returns the first row's DATA value or null.
 * Media-provider documents are turned into an image _ID selection, and download documents into a
 * public_downloads content URI. Other content URIs are queried directly, and file URIs give their
 * path as is.
 */
package com.dratavia.abc.imageselect

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.annotation.RequiresApi

object ImagePathResolver {

    /**
     * 通过 ContentResolver 查询 Intent 中 Uri 对应的文件路径
     */
    fun getPathFromIntent(data: Intent?, activity: Activity): String? {
        // Null when the Intent or its data Uri is missing, or when the query finds nothing.
        var result: String? = null
        val uri = data?.data
        if (uri != null) {
            result = queryDataColumn(uri, null, activity)
        }
        return result
    }

    /**
     * 4.4及以上系统，通过document的方式获取路径
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    fun getPathFromDocument(data: Intent?, activity: Activity): String? {
        var result: String? = null
        var document = data?.data
        // On API 19+ a picker can return document URIs whose DATA column cannot be queried
        // directly, so they are first mapped to a MediaStore or downloads URI.
        if (DocumentsContract.isDocumentUri(activity, document)) {
            val docId = DocumentsContract.getDocumentId(document)
            if (document?.authority == "com.android.providers.media.documents") {
                // A media document id has the form type:rowId. For example, "image:42" splits into
                // ["image", "42"], and index 1 gives the row id 42 used in the _ID selection.
                val id = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                // The id is written straight into the selection string, so no selection arguments
                // are passed to the query.
                val selection = MediaStore.Images.Media._ID + "=" + id
                result = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, activity)
            } else if (document?.authority == "com.android.providers.downloads.documents") {
                // Download document ids are parsed as a long. A non-numeric id leaves the result
                // null.
                val longId = docId.toLongOrNull()
                if (longId != null) {
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), longId
                    )
                    result = queryDataColumn(contentUri, null, activity)
                }
            }
        } else if ("content".equals(document?.scheme, ignoreCase = true)) {
            // 如果是 content 类型的 Uri
            result = queryDataColumn(document!!, null, activity)
        } else if ("file".equals(document?.scheme, ignoreCase = true)) {
            // 如果是 file 类型的 Uri，直接获取图片对应的路径
            result = document?.path
        }
        // Document URIs from any other authority leave the result null.
        return result
    }

    private fun queryDataColumn(uri: Uri, selection: String?, activity: Activity): String? {
        var result: String? = null
        // Only the DATA column is projected, with no selection arguments and no sort order.
        val cursor = activity.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), selection, null, null)
        if (cursor != null) {
            // An empty cursor leaves the result null.
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                result = cursor.getString(columnIndex)
            }
            // The cursor is closed only after the string has been read, so the returned value
            // stays valid.
            cursor.close()
        }
        return result
    }

    fun resolvePath(data: Intent, activity: Activity): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getPathFromDocument(data, activity)
        } else {
            getPathFromIntent(data, activity)
        }
    }
}
