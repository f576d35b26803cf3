/*
 * Base for the codec encoders that feed one MediaMuxerWrapper. The constructor registers the
 * encoder with the muxer, the subclass's prepare configures mediaCodec, and start launches a
 * thread that runs the drain loop. The loop adds the track when the output format arrives, waits
 * until the muxer has started, writes samples with paused stretches cut out, and ends on the
 * end-of-stream flag. It then tells the muxer this encoder has stopped. dispose sets endOfStream,
 * joins that thread, and only then frees the codec.
 */
package com.dratavia.cameralibrary.camera.encode;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 编码器基类
 * 子类在 prepare 中配置并启动 mediaCodec；start 之后在自己的线程里取出编码数据写入复用器，
 * 直到收到结束标记。
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    /**
     * Wait for codec buffers, in microseconds: 10000 is 10 ms per dequeue attempt.
     */
    protected static final long TIMEOUT_US = 10000;

    private final MediaMuxerWrapper muxer;
    protected final MediaEncoderListener listener;
    private final boolean isVideo;
    protected MediaCodec mediaCodec;
    protected int trackIndex = -1;
    protected volatile boolean endOfStream;
    protected boolean muxerStarted;
    /**
     * Set from the caller's thread and read on the drain thread, hence volatile.
     */
    private volatile boolean paused;
    /**
     * Timestamp of the first sample dropped in the current pause, or -1 when not paused. pausedUs
     * sums every pause so far.
     */
    private long pauseStartUs = -1;
    private long pausedUs;
    private Thread thread;

    public MediaEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final boolean isVideo) {
        this.muxer = muxer;
        this.listener = listener;
        this.isVideo = isVideo;
        // Registering here means that building an encoder is enough to attach it to the muxer.
        muxer.addEncoder(this);
    }

    protected abstract void prepare() throws IOException;

    /**
     * 开始取编码数据；prepare 没有得到编码器时什么也不做
     */
    public synchronized void start() {
        if (mediaCodec == null) return;
        thread = new Thread(this, isVideo ? "VideoEncoder" : "AudioEncoder");
        thread.start();
    }

    public boolean isActive() {
        return thread != null && thread.isAlive();
    }

    void setPaused(final boolean paused) {
        this.paused = paused;
    }

    void stop() {
        signalEndOfStream();
    }

    protected void signalEndOfStream() {
        endOfStream = true;
    }

    /**
     * 每取一次输出之前调用，由自己喂数据的编码器（音频）覆盖
     */
    protected void feedInput() {
    }

    /**
     * 等取数据的线程收到结束标记后释放编码器
     */
    void dispose() {
        // Setting endOfStream lets the drain loop reach its end, including leaving the wait for
        // the muxer below.
        if (!endOfStream) stop();
        final Thread t = thread;
        if (t != null) {
            try {
                t.join();
            } catch (final InterruptedException e) {
                // The interrupt flag is restored for the caller, and the codec is still released.
                Thread.currentThread().interrupt();
            }
        }
        release();
    }

    protected void release() {
        if (mediaCodec != null) {
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    @Override
    public void run() {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                feedInput();
                // The call times out after TIMEOUT_US, so feedInput runs again even when no output
                // is ready. INFO_TRY_AGAIN_LATER and other negative codes simply loop.
                final int index = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIndex = muxer.addTrack(mediaCodec.getOutputFormat());
                    muxerStarted = true;
                    // the muxer starts once every encoder has added its track
                    if (!muxer.onEncoderStarted()) {
                        // The 100 ms timeout rechecks the state even without a notify. endOfStream
                        // ends the wait, so stopping before the muxer starts cannot block forever.
                        synchronized (muxer) {
                            while (!muxer.isStarted() && !endOfStream) {
                                muxer.wait(100);
                            }
                        }
                    }
                } else if (index >= 0) {
                    final ByteBuffer data = mediaCodec.getOutputBuffer(index);
                    // codec config reaches the muxer through the output format
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                        writeSample(data, info);
                    }
                    mediaCodec.releaseOutputBuffer(index, false);
                    // The buffer is handed back before leaving, including the final one.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            // Any error ends the loop, and the muxer is still told below.
            Log.e(TAG, "drain:", e);
        }
        try {
            // Only an encoder that added a track and called onEncoderStarted reports that it
            // stopped.
            if (muxerStarted) muxer.onEncoderStopped();
        } catch (final Exception e) {
            Log.e(TAG, "stop muxer:", e);
        }
    }

    /**
     * 暂停期间的数据丢弃，恢复后的时间戳减去暂停的时长，视频不留空档
     */
    private void writeSample(final ByteBuffer data, final MediaCodec.BufferInfo info) {
        if (paused) {
            if (pauseStartUs < 0) pauseStartUs = info.presentationTimeUs;
            return;
        }
        // Example: a pause starts at a sample stamped 5,000,000 µs and ends at one stamped
        // 8,000,000. pausedUs grows by 3,000,000, so that sample is written at 5,000,000 and every
        // later one shifts the same.
        if (pauseStartUs >= 0) {
            pausedUs += info.presentationTimeUs - pauseStartUs;
            pauseStartUs = -1;
        }
        info.presentationTimeUs -= pausedUs;
        muxer.writeSampleData(trackIndex, data, info);
    }
}
