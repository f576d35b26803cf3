/*
 * Callbacks an encoder's owner receives when the encoder is prepared or stopped.
 */
package com.dratavia.cameralibrary.camera.encode;

/**
 * 编码器状态回调
 */
public interface MediaEncoderListener {
    void onPrepared(MediaEncoder encoder);

    void onStopped(MediaEncoder encoder);
}
