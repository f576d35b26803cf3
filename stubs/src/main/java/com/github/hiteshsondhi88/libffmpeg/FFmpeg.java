/* Stand-in for FFmpegAndroid's FFmpeg: it has no ffmpeg executable and no codecs, so a command "runs" by writing its output (the last argument) from the bytes of its inputs (each "-i" file) in order; a missing input fails as ffmpeg does. Results are reported on the main thread as the library does. */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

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
            handler.onSuccess();
            handler.onFinish();
        });
    }

    @Override
    public void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler) {
        String failure = null;
        File output = new File(cmd[cmd.length - 1]);
        try (OutputStream out = new FileOutputStream(output)) {
            for (int i = 0; i + 1 < cmd.length; i++) {
                if (!cmd[i].equals("-i")) continue;
                File input = new File(cmd[++i]);
                if (!input.isFile()) throw new IOException(input + ": No such file or directory");
                out.write(Files.readAllBytes(input.toPath()));
            }
        } catch (IOException e) {
            output.delete();
            failure = e.getMessage();
        }
        final String error = failure;
        final String done = "ffmpeg " + String.join(" ", cmd) + ": wrote " + output.length() + " bytes";
        this.handler.post(() -> {
            handler.onStart();
            if (error == null) handler.onSuccess(done);
            else handler.onFailure(error);
            handler.onFinish();
        });
    }
}
