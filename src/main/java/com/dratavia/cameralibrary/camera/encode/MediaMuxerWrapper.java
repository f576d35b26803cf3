/*
 * Coordinates one MediaMuxer that writes an MPEG-4 file from at most one video and one audio
 * MediaEncoder. Encoders attach through addEncoder, and prepare, stop, pause, resume and release
 * then act on whichever encoders are present. Tracks must be added through addTrack before the
 * last attached encoder reports onEncoderStarted, because addTrack throws once the muxer has
 * started. The muxer starts when every attached encoder has reported, and it is stopped and
 * released when the started count falls back to zero. After construction, every muxer call and
 * counter change runs under this object's monitor.
 */
package com.dratavia.cameralibrary.camera.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 复用器
 * 用于将音频流和视频流合成一个流
 */
public class MediaMuxerWrapper {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
    private final MediaMuxer muxer;
    /**
     * encoderCount is the number of attached encoders (0 to 2); startedCount is the number of
     * encoders that have started and not yet stopped.
     */
    private int encoderCount, startedCount;
    private boolean started;
    private MediaEncoder videoEncoder, audioEncoder;

    /**
     * ext is handed to MediaMuxer as the output path, and an IOException from opening that output
     * propagates to the caller.
     */
    public MediaMuxerWrapper(String ext) throws IOException {
        muxer = new MediaMuxer(ext, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        startedCount = 0;
        encoderCount = 0;
        started = false;
    }

    public void prepare() throws IOException {
        if (videoEncoder != null)
            videoEncoder.prepare();
        if (audioEncoder != null)
            audioEncoder.prepare();
    }

    public void stop() {
        if (videoEncoder != null)
            videoEncoder.stop();
        if (audioEncoder != null)
            audioEncoder.stop();
    }

    public void pause() {
        if (audioEncoder != null)
            audioEncoder.setPaused(true);
        if (videoEncoder != null)
            videoEncoder.setPaused(true);
    }

    public void resume() {
        if (audioEncoder != null)
            audioEncoder.setPaused(false);
        if (videoEncoder != null)
            videoEncoder.setPaused(false);
    }

    /**
     * Disposes both encoders and clears the references so they can be attached again; the muxer
     * itself is released only in onEncoderStopped.
     */
    public void release() {
        if (videoEncoder != null) {
            videoEncoder.dispose();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.dispose();
            audioEncoder = null;
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public MediaEncoder getVideoEncoder() {
        return videoEncoder;
    }

    // 将编码器和复用器绑在一起
    void addEncoder(final MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            if (videoEncoder != null) {
                throw new IllegalArgumentException("Video encoder already added.");
            }
            videoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (audioEncoder != null) {
                throw new IllegalArgumentException("Video encoder already added.");
            }
            audioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        // The count is recomputed from the two fields rather than incremented, so it can never
        // exceed 2.
        encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }

    /**
     * request start recording from encoder
     * @return true when muxer is ready to write
     */
    synchronized boolean onEncoderStarted() {
        // With two encoders attached, the first call leaves startedCount at 1 and returns false;
        // the second reaches 2, starts the muxer, and notifyAll wakes any thread waiting on this
        // object.
        startedCount++;
        if ((encoderCount > 0) && (startedCount == encoderCount)) {
            muxer.start();
            started = true;
            notifyAll();
        }
        return started;
    }

    /**
     * request stop recording from encoder; the muxer is stopped and released once all encoders have stopped
     */
    synchronized void onEncoderStopped() {
        // When the count reaches zero the muxer is stopped and released. Because the field is
        // final, this wrapper cannot record again after that point.
        startedCount--;
        if ((encoderCount > 0) && (startedCount <= 0)) {
            muxer.stop();
            muxer.release();
            started = false;
        }
    }

    synchronized int addTrack(final MediaFormat format) {
        if (started)
            throw new IllegalStateException("muxer already started");
        return muxer.addTrack(format);
    }

    synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        // Samples that arrive when no encoder is counted as started are silently dropped.
        if (startedCount > 0) {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
