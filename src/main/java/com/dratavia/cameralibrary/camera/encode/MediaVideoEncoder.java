/*
 * Configures an H.264 ("video/avc") MediaCodec encoder whose frames arrive through an input
 * Surface rather than through input buffers, as a MediaEncoder tied to a MediaMuxerWrapper.
 * prepare first resets the per-run state and checks that some encoder supports the type with a
 * surface color format. It then sets the size, bit rate, frame rate and key-frame interval,
 * creates the input surface and starts the codec. Callers render into getInputSurface. stop
 * notifies the listener after the base stop, and release frees the surface before the base class
 * cleans up.
 */
package com.dratavia.cameralibrary.camera.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * 视频编码器
 */
public class MediaVideoEncoder extends MediaEncoder {

    /**
     * These are stored unrounded; prepare rounds its own copies down to even values, but
     * calculateBitrate uses the raw width and height.
     */
    private final int width;
    private final int height;
    private int bitRate = 0;// 比特率
    private boolean highQuality = false;
    private Surface inputSurface;

    public MediaVideoEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final int width, final int height) {
        super(muxer, listener, true);
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    /**
     * 准备编码
     */
    @Override
    protected void prepare() throws IOException {
        // These inherited fields are reset so that a repeated prepare starts with no track, no
        // end-of-stream flag and no muxer start.
        trackIndex = -1;
        endOfStream = false;
        muxerStarted = false;

        MediaCodecInfo videoCodecInfo = findCodecFor("video/avc");
        // If no encoder qualifies, prepare logs and returns without creating a codec, a surface or
        // an onPrepared callback.
        if(videoCodecInfo==null){
            Log.e("MediaVideoEncoder","Unable to find an appropriate codec for video/avc");
            return;
        }

        // 宽高必须是2的倍数
        int videoWidth = width;
        // Odd sizes are rounded down to the nearest even value, so 641x481 becomes 640x480.
        if (videoWidth % 2 != 0) {
            videoWidth -= 1;
        }
        int videoHeight = height;
        if (videoHeight % 2 != 0) {
            videoHeight -= 1;
        }

        final MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,  MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        if (bitRate > 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        } else {// 默认为6.25
            // For example, 1280x720 gives 1280*6.25*720 = 5,760,000, which divided by 8 is
            // 720,000; with highQuality set the result would be 2,880,000.
            format.setInteger(MediaFormat.KEY_BIT_RATE, calculateBitrate());// 计算比特率
        }
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);// 关键帧间隔（单位秒）
        // The codec is created by MIME type, so the MediaCodecInfo found above is used only as a
        // gate and may not be the same codec.
        mediaCodec = MediaCodec.createEncoderByType("video/avc");
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The MediaCodec contract requires createInputSurface to be called after configure and
        // before start.
        inputSurface = mediaCodec.createInputSurface();  // API >= 18
        mediaCodec.start();
        if (listener != null) {
            // An exception thrown by the listener is logged and not rethrown, so prepare still
            // completes.
            try {
                listener.onPrepared(this);
            } catch (final Exception e) {
                Log.e("MediaVideoEncoder", "prepare:", e);
            }
        }
    }

    @Override
    void stop() {
        super.stop();
        if (listener != null) {
            try {
                listener.onStopped(this);
            } catch (final Exception e) {
                Log.e("MediaVideoEncoder", "prepare:", e);
            }
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * 此处释放
     */
    @Override
    protected void release() {
        // The surface is released before super.release so it is freed ahead of the base-class
        // cleanup.
        if(inputSurface!=null){
            inputSurface.release();
            inputSurface = null;
        }
        super.release();
    }

    /**
     * 计算符合视频的比特率
     * @return 比特率
     */
    private int calculateBitrate() {
        final int pixel = (int) (width * 6.25f * height);
        return (highQuality ? pixel * 4 : pixel * 1) / 8;
    }

    /**
     * 判断MediaCodecInfo是否支持对应的MIME_TYPE
     */
    protected static final MediaCodecInfo findCodecFor(final String mimeType) {
        // Scans every codec, skips decoders, and compares MIME types ignoring case; it returns the
        // first encoder that has a recognized color format, or null.
        final int numEncoderCount = MediaCodecList.getCodecCount();
        for (int encoderIndex = 0; encoderIndex < numEncoderCount; encoderIndex++) {
            final MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(encoderIndex);
            if (mediaCodecInfo.isEncoder()) {
                final String[] types = mediaCodecInfo.getSupportedTypes();
                for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
                    if (types[typeIndex].equalsIgnoreCase(mimeType)) {
                        final int mediaCodecInfocodecdSelectColorFormat = selectColorFormat(mediaCodecInfo, mimeType);
                        if (mediaCodecInfocodecdSelectColorFormat > 0) {
                            return mediaCodecInfo;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The only format listed is COLOR_FormatSurface, so selectColorFormat returns either that
     * value or 0.
     */
    protected static int[] supportedColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    /**
     * 选择符合的颜色模式
     */
    protected static final int selectColorFormat(final MediaCodecInfo mediaCode, final String mimeType) {
        int result = 0;
        MediaCodecInfo.CodecCapabilities codecCapabilities;
        try {
            // The priority is raised only around getCapabilitiesForType. The finally block then
            // sets it to NORM_PRIORITY, whatever the thread's earlier priority was.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            codecCapabilities = mediaCode.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        // The first recognized format in the codec's own order wins.
        for (int mediaCodecColorFormatIndex = 0; mediaCodecColorFormatIndex < codecCapabilities.colorFormats.length; mediaCodecColorFormatIndex++) {
            final int colorFormat = codecCapabilities.colorFormats[mediaCodecColorFormatIndex];
            if (isRecognizedFormat(colorFormat)) {
                result = colorFormat;
                break;
            }
        }
        if (result == 0)
            Log.e("MediaVideoEncoder", "couldn't find a good color format for " + mediaCode.getName() + " / " + mimeType);
        return result;
    }

    /**
     * 判断是否支持对应的视频模式
     */
    private static final boolean isRecognizedFormat(final int colorFormat) {
        // A null array gives N = 0, so every format is then rejected.
        final int N = supportedColorFormats != null ? supportedColorFormats.length : 0;
        for (int i = 0; i < N; i++) {
            if (supportedColorFormats[i] == colorFormat)
                return true;
        }
        return false;
    }

    /**
     * 通知结束
     */
    @Override
    protected void signalEndOfStream() {
        // An exception from signalEndOfInputStream is swallowed, and endOfStream is still set to
        // true either way.
        try {
            mediaCodec.signalEndOfInputStream();
        } catch (Exception e){
            // ignore
        }

        endOfStream = true;
    }
}
