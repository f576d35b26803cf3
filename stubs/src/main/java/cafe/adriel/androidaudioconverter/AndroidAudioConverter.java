/* Stand-in for AndroidAudioConverter: loads through the FFmpeg stand-in, which has no audio encoder, so conversions fail as the library's do without one. */
package cafe.adriel.androidaudioconverter;

import android.content.Context;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;

import java.io.File;
import java.io.IOException;

public class AndroidAudioConverter {

    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    public static void load(Context context, final ILoadCallback callback) {
        FFmpeg.getInstance(context).loadBinary(new FFmpegLoadBinaryResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onFailure(new Exception("Failed to load the FFmpeg binary"));
            }

            @Override
            public void onFinish() {
            }
        });
    }

    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File audioFile) {
        this.audioFile = audioFile;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    public void convert() {
        if (audioFile == null || !audioFile.exists()) {
            callback.onFailure(new IOException("File not exists: " + audioFile));
        } else {
            callback.onFailure(new Exception("FFmpeg not loaded: " + audioFile.getName() + " not converted to " + format.getFormat()));
        }
    }
}
