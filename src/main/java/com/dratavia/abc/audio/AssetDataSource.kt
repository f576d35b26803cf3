/*
 * Serves an asset file to the IjkPlayer as an in-memory IMediaDataSource. The first call to
 * getSize reads the whole descriptor into audioBytes. readAt then copies slices out of that array,
 * so it needs getSize to have run first, because it dereferences audioBytes directly. close
 * releases the descriptor and drops the bytes.
 */
package com.dratavia.abc.audio

import android.content.res.AssetFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

class AssetDataSource(private val descriptor: AssetFileDescriptor?) : IMediaDataSource {
    private var audioBytes: ByteArray? = null

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Returns -1 once position reaches the end of the data.
        if (position >= audioBytes!!.size) {
            return -1
        }
        var size = size
        // Example: 1000 bytes, position 990, request 64 gives 10 remaining, capped to the buffer,
        // then 10 copied.
        if (position + size >= audioBytes!!.size) { // near the end: read only what remains
            size = (audioBytes!!.size - position).toInt()
            size = if (size > buffer.size) buffer.size else size
        }
        System.arraycopy(audioBytes!!, position.toInt(), buffer, offset, size)
        return size
    }

    @Throws(IOException::class)
    override fun getSize(): Long {
        // The reported length comes from the descriptor, not from the loaded array.
        val size = descriptor!!.length
        // The asset is read only once; later calls reuse the cached bytes.
        if (audioBytes == null) {
            val inputStream = descriptor.createInputStream()
            audioBytes = readStreamBytes(inputStream)
        }
        return size
    }

    @Throws(IOException::class)
    override fun close() {
        descriptor?.close()
        audioBytes = null
    }

    @Throws(IOException::class)
    private fun readStreamBytes(inputStream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        // The entire stream goes into one array, so memory use grows with the asset's size.
        output.use { output.write(inputStream.readBytes()) }
        return output.toByteArray()
    }
}
