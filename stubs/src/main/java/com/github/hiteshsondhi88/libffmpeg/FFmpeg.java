/* Stand-in for FFmpegAndroid's FFmpeg: it has no ffmpeg executable for this machine, so loading the binary and commands fail, reported on the main thread as the library does. */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FFmpeg implements FFmpegInterface {

    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    @Override
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) {
        this.handler.post(() -> {
            handler.onStart();
            handler.onFailure();
            handler.onFinish();
        });
    }

    @Override
    public void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler) {
        final String failure = "ffmpeg is not available here; not run: ffmpeg " + String.join(" ", cmd);
        this.handler.post(() -> {
            handler.onStart();
            handler.onFailure(failure);
            handler.onFinish();
        });
    }
}
