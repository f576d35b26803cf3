package com.dratavia.abc.speech

/**
 * Fixed-size byte buffer; writing restarts at the beginning once a chunk no longer fits.
 */
class PcmBuffer(size: Int) {
    private val buffer = ByteArray(size)


    @Volatile
    private var _writePos = 0
    val writePos get() = _writePos

    @Synchronized
    fun snapshot(): ByteArray {
        // Copies only the bytes written since the last snapshot, then resets the write position.
        val dst = buffer.copyOf(_writePos)
        _writePos = 0
        return dst
    }

    @Synchronized
    fun append(byteArray: ByteArray): Int {
        if (_writePos == buffer.size || writePos + byteArray.size > buffer.size) {
            _writePos = 0
        }
        System.arraycopy(byteArray, 0, buffer, _writePos, byteArray.size)
        _writePos += byteArray.size
        // Number of chunks of this size since the last wrap. For example, a 10000-byte buffer with
        // 2500-byte chunks returns 1 to 4.
        return _writePos / byteArray.size
    }
}
