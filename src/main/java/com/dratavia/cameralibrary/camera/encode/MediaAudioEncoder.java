/*
 * Records mono 16-bit PCM from the microphone at 44.1 kHz and encodes it to AAC-LC for the shared
 * muxer. prepare resets the per-run state, starts the codec and the AudioRecord, then reports to
 * the listener. The base class's drain thread calls feedInput before each output poll, so reading
 * the microphone and pulling encoded frames share one thread. Once endOfStream is set, the next
 * free input buffer carries the end-of-stream flag once, and release stops the recorder before the
 * base class frees the codec.
 */
package com.dratavia.cameralibrary.camera.encode;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 音频编码器：从麦克风读 PCM，编码成 AAC
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * Most bytes read into one input buffer: 2048 bytes is 1024 mono 16-bit samples, about 23 ms
     * at 44100 Hz.
     */
    private static final int CHUNK_BYTES = 2048;

    private AudioRecord audioRecord;
    private boolean endQueued;

    public MediaAudioEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener) {
        super(muxer, listener, false);
    }

    @Override
    protected void prepare() throws IOException {
        // Reset so that a reused encoder starts with no track, no muxer and no pending end marker.
        trackIndex = -1;
        endOfStream = false;
        muxerStarted = false;
        endQueued = false;

        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        final int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The record buffer holds at least four chunks (8192 bytes), so audio keeps collecting
        // while the thread waits on the codec.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES * 4));
        audioRecord.startRecording();
        if (listener != null) {
            try {
                listener.onPrepared(this);
            } catch (final Exception e) {
                Log.e("MediaAudioEncoder", "prepare:", e);
            }
        }
    }

    /**
     * 读一段 PCM 送进编码器；结束时送一个空的结束缓冲
     */
    @Override
    protected void feedInput() {
        // After the end marker has been queued, no further input is read.
        if (endQueued) return;
        final int index = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return;
        // Timestamps come from the monotonic clock in microseconds at the time of the read, not
        // from the sample count.
        final long presentationTimeUs = System.nanoTime() / 1000;
        if (endOfStream) {
            mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endQueued = true;
            return;
        }
        final ByteBuffer buffer = mediaCodec.getInputBuffer(index);
        final int read = audioRecord.read(buffer, Math.min(buffer.capacity(), CHUNK_BYTES));
        // A negative read (an error code) is queued as an empty buffer, so the input index still
        // goes back to the codec.
        mediaCodec.queueInputBuffer(index, 0, Math.max(read, 0), presentationTimeUs, 0);
    }

    @Override
    protected void release() {
        // The recorder is stopped before the codec is freed, so no more reads happen against a
        // released codec.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        super.release();
    }
}
