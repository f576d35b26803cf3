/* Stand-in for iFlytek MSC's SpeechRecognizer: records the mic, reports volume, finds speech by level within vad_bos/vad_eos, saves asr_audio_path; with no recognition engine the final result has no text, and no speech ends in error 10118. */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private static final int RATE = 16000;
    private static final int BYTES_PER_MS = RATE * 2 / 1000;
    private static final int SPEECH_VOLUME = 15;
    private static final int ERROR_NO_SPEECH = 10118;
    private static final int ERROR_AUDIO_RECORD = 20006;
    private static final long MAX_SPEECH_MS = 60000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private volatile Session session;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        // Init always reports success code 0, whereas iFlytek's recognizer can report an init
        // error code.
        if (listener != null) recognizer.main.post(() -> listener.onInit(0));
        return recognizer;
    }

    /**
     * Only vad_bos, vad_eos and asr_audio_path are ever read; other parameters, such as language
     * or engine type, are stored and have no effect.
     */
    public boolean setParameter(String key, String value) {
        if (value == null) params.remove(key);
        else params.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        Session old = session;
        if (old != null) old.cancelled = true;
        Session next = new Session(listener, number("vad_bos", 5000), number("vad_eos", 1800), params.get("asr_audio_path"));
        session = next;
        new Thread(next, "SpeechRecognizer").start();
        // Always returns success 0, and a recording failure arrives later as onError 20006;
        // iFlytek's returns an error code when listening cannot start.
        return 0;
    }

    public boolean isListening() {
        Session current = session;
        return current != null && !current.ended;
    }

    public void stopListening() {
        Session current = session;
        if (current != null) current.stopped = true;
    }

    private long number(String key, long fallback) {
        try {
            return Long.parseLong(params.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private final class Session implements Runnable {

        final RecognizerListener listener;
        final long bosMs;
        final long eosMs;
        final String audioPath;
        volatile boolean stopped;
        volatile boolean cancelled;
        volatile boolean ended;

        Session(RecognizerListener listener, long bosMs, long eosMs, String audioPath) {
            this.listener = listener;
            this.bosMs = bosMs;
            this.eosMs = eosMs;
            this.audioPath = audioPath;
        }

        private void post(Runnable callback) {
            main.post(() -> {
                if (!cancelled) callback.run();
            });
        }

        @Override
        public void run() {
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            AudioRecord record = null;
            boolean speech;
            try {
                int minSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 40 * BYTES_PER_MS * 4));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("AudioRecord not initialized");
                record.startRecording();
                speech = listen(record, audio);
            } catch (RuntimeException e) {
                ended = true;
                post(() -> listener.onError(new SpeechError(ERROR_AUDIO_RECORD, "recording failed: " + e.getMessage())));
                return;
            } finally {
                if (record != null) {
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                    record.release();
                }
            }
            ended = true;
            if (cancelled) return;
            if (audioPath != null) save(audio.toByteArray());
            if (speech) {
                post(listener::onEndOfSpeech);
                post(() -> listener.onResult(new RecognizerResult(""), true));
            } else {
                post(() -> listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech detected")));
            }
        }

        /** Records until the speech ends, the timeouts pass or stopListening; time is counted in recorded audio. Returns whether speech was heard. */
        private boolean listen(AudioRecord record, ByteArrayOutputStream audio) {
            byte[] frame = new byte[40 * BYTES_PER_MS];
            long recordedMs = 0;
            long speechStartMs = -1;
            long lastVoiceMs = 0;
            while (!cancelled && !stopped) {
                int n = record.read(frame, 0, frame.length);
                if (n <= 0) throw new IllegalStateException("AudioRecord.read returned " + n);
                audio.write(frame, 0, n);
                recordedMs += n / BYTES_PER_MS;
                final int volume = volume(frame, n);
                final byte[] data = Arrays.copyOf(frame, n);
                post(() -> listener.onVolumeChanged(volume, data));
                if (volume >= SPEECH_VOLUME) {
                    lastVoiceMs = recordedMs;
                    if (speechStartMs < 0) {
                        speechStartMs = recordedMs;
                        post(listener::onBeginOfSpeech);
                    }
                }
                if (speechStartMs < 0 ? recordedMs >= bosMs : recordedMs - lastVoiceMs >= eosMs || recordedMs - speechStartMs >= MAX_SPEECH_MS) break;
            }
            return speechStartMs >= 0;
        }

        /** 0..30 from the frame's mean square level, 3 dB a step. */
        private int volume(byte[] frame, int n) {
            ByteBuffer samples = ByteBuffer.wrap(frame, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            int count = n / 2;
            for (int i = 0; i < count; i++) {
                double s = samples.getShort();
                sum += s * s;
            }
            double meanSquare = count == 0 ? 0 : sum / count;
            return (int) Math.max(0, Math.min(30, 10 * Math.log10(meanSquare + 1) / 3));
        }

        private void save(byte[] pcm) {
            File file = new File(audioPath);
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(header.array());
                out.write(pcm);
            } catch (IOException e) {
                post(() -> listener.onError(new SpeechError(ERROR_AUDIO_RECORD, "cannot save audio to " + audioPath)));
            }
        }
    }
}
