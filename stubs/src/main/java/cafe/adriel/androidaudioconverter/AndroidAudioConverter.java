/* Stand-in for AndroidAudioConverter: loads through the FFmpeg stand-in (which has no codecs) and encodes WAV PCM to MP3 with jump3r, a Java port of LAME, into a file next to the input with the format's extension; results come on the main thread, as the library's do. */
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AndroidAudioConverter {

    private static volatile boolean loaded;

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
                loaded = true;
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
        // The context is dropped here, while the library's with keeps it in the new converter so
        // that convert can run FFmpeg with it.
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
        if (!loaded) {
            callback.onFailure(new Exception("FFmpeg not loaded"));
        } else if (audioFile == null || !audioFile.exists()) {
            callback.onFailure(new IOException("File not exists: " + audioFile));
        } else {
            final File in = audioFile;
            final IConvertCallback done = callback;
            String name = in.getName();
            final File out = new File(in.getParentFile(), (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + "." + format.getFormat());
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    encode(in, out);
                    main.post(() -> done.onSuccess(out));
                } catch (Exception e) {
                    out.delete();
                    main.post(() -> done.onFailure(e instanceof IOException ? e : new IOException(e)));
                }
            }, "AndroidAudioConverter").start();
        }
    }

    /** Writes a file beside mp3 and moves it into place, so that a reader never sees a half-written file. */
    private static void encode(File wav, File mp3) throws Exception {
        File part = File.createTempFile(mp3.getName(), ".part", mp3.getParentFile());
        try (AudioInputStream pcm = AudioSystem.getAudioInputStream(wav); OutputStream os = new FileOutputStream(part)) {
            LameEncoder encoder = new LameEncoder(pcm.getFormat(), LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            byte[] in = new byte[encoder.getPCMBufferSize()], out = new byte[encoder.getMP3BufferSize()];
            int n;
            while ((n = pcm.readNBytes(in, 0, in.length)) > 0) os.write(out, 0, encoder.encodeBuffer(in, 0, n, out));
            os.write(out, 0, encoder.encodeFinish(out));
            encoder.close();
        } catch (Exception e) {
            part.delete();
            throw e;
        }
        Files.move(part.toPath(), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
