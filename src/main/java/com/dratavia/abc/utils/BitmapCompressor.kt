/*
 * Decodes an image stream, re-encodes it as JPEG at falling quality until it fits a size limit in
 * kilobytes, and writes the bytes to a file. Quality starts at 90 and drops by one per pass. If
 * quality 0 is still too large, that last encoding is written anyway.
 */
package com.dratavia.abc.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class BitmapCompressor {

    companion object {
        /**
         * @param inputStream 源图片
         * @param maxSize    目标大小,单位 kb
         * @param file       保存路径
         */
        @Throws(IOException::class)
        fun compressToFile(inputStream: InputStream, maxSize: Int, file: File) {

            val originBitmap = BitmapFactory.decodeStream(inputStream)
            val baos = ByteArrayOutputStream()
            var options = 90
            originBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)

            // Integer division rounds the size down, so with maxSize 100 anything up to 103423
            // bytes passes.
            while (baos.toByteArray().size / 1024 > maxSize && options > 0) {
                // Clears the previous attempt so each pass replaces the bytes rather than
                // appending.
                baos.reset()
                options -= 1
                originBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos)
            }

            val fos = FileOutputStream(file)
            fos.use {
                it.write(baos.toByteArray())
            }
            baos.close()
            originBitmap.recycle()
        }
    }

}
