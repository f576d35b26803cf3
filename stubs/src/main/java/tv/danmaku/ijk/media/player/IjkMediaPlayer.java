/* Stand-in for ijkplayer's IjkMediaPlayer: decodes nothing; reads the duration (and video size) from the source's header (WAV, MP3, MP4/M4A, HLS playlist; 0 when unknown), then plays by the clock, calling back on the main thread. */
package tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int MEDIA_ERROR_IJK_PLAYER = -10000;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private IMediaDataSource source;
    private boolean hasDisplay;
    private int generation;
    private boolean prepared;
    private boolean playing;
    private boolean renderingStarted;
    private long duration;
    private int videoWidth;
    private int videoHeight;
    private long position;
    private long startedAt;

    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnErrorListener onError;
    private OnInfoListener onInfo;

    /**
     * The option is ignored in this stub, while ijkplayer hands it to its native player and
     * FFmpeg, so format and player options change nothing here.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setLogEnabled(boolean enable) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // Only whether a display exists is kept, and nothing is ever drawn on it, unlike
        // ijkplayer, which renders decoded frames there; the flag only decides whether the
        // rendering-start notice is sent.
        hasDisplay = holder != null;
    }

    @Override
    public void setSurface(Surface surface) {
        hasDisplay = surface != null;
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
        source = null;
    }

    @Override
    public void setDataSource(IMediaDataSource dataSource) {
        source = dataSource;
        path = null;
    }

    @Override
    public String getDataSource() {
        return path;
    }

    @Override
    public synchronized void prepareAsync() {
        if (path == null && source == null) throw new IllegalStateException("no data source");
        final int token = generation;
        final String path = this.path;
        final IMediaDataSource source = this.source;
        // Preparing here reads only the container header on a background thread, instead of
        // opening and decoding the stream as ijkplayer does; a source that cannot be read or
        // parsed becomes an error with MEDIA_ERROR_IJK_PLAYER and MEDIA_ERROR_IO.
        new Thread(() -> {
            long[] info;
            try {
                info = probe(path, source);
            } catch (IOException | RuntimeException e) {
                info = null;
            }
            final long[] result = info;
            handler.post(() -> onProbed(token, result));
        }, "IjkMediaPlayer").start();
    }

    private void onProbed(int token, long[] info) {
        synchronized (this) {
            if (token != generation) return;
            if (info == null) {
                playing = false;
            } else {
                duration = info[0];
                videoWidth = (int) info[1];
                videoHeight = (int) info[2];
                prepared = true;
                // ijkplayer's start-on-prepared is on by default: playback begins before onPrepared.
                position = 0;
                playing = true;
                startedAt = SystemClock.uptimeMillis();
            }
        }
        if (info == null) {
            if (onError == null || !onError.onError(this, MEDIA_ERROR_IJK_PLAYER, MEDIA_ERROR_IO)) {
                if (onCompletion != null && token == generation) onCompletion.onCompletion(this);
            }
            return;
        }
        if (onPrepared != null) onPrepared.onPrepared(this);
        if (token != generation) return;
        // Buffering is reported once as 100 percent, and MEDIA_INFO_BUFFERING_START and END are
        // never sent, while ijkplayer reports progress as it actually buffers.
        if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(this, 100);
        onPlaying();
    }

    /** Schedules completion at the end of the media and the first-frame notice for video. */
    private void onPlaying() {
        final int token;
        long remaining;
        synchronized (this) {
            if (!playing) return;
            token = generation;
            remaining = Math.max(0, duration - getCurrentPosition());
        }
        handler.removeCallbacksAndMessages(this);
        handler.postAtTime(() -> complete(token), this, SystemClock.uptimeMillis() + remaining);
        // The rendering-start notice is sent once until reset, as soon as playback is scheduled,
        // and only when the MP4 header gave a width; ijkplayer sends it when its first decoded
        // frame is drawn.
        if (!renderingStarted && hasDisplay && videoWidth > 0) {
            renderingStarted = true;
            handler.post(() -> {
                if (token == generation && onInfo != null) onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            });
        }
    }

    private void complete(int token) {
        synchronized (this) {
            if (token != generation || !playing) return;
            playing = false;
            position = duration;
        }
        if (onCompletion != null) onCompletion.onCompletion(this);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!prepared || playing) return;
            if (position >= duration) position = 0;
            playing = true;
            startedAt = SystemClock.uptimeMillis();
        }
        onPlaying();
    }

    @Override
    public void pause() {
        synchronized (this) {
            if (!playing) return;
            position = getCurrentPosition();
            playing = false;
        }
        handler.removeCallbacksAndMessages(this);
    }

    @Override
    public void stop() {
        pause();
        synchronized (this) {
            prepared = false;
        }
    }

    @Override
    public void seekTo(long msec) {
        final int token;
        synchronized (this) {
            if (!prepared) return;
            // The seek is instant and clamped to 0..duration, and seek-complete is posted at once,
            // whereas ijkplayer completes seeks asynchronously in its native player.
            position = Math.max(0, Math.min(msec, duration));
            startedAt = SystemClock.uptimeMillis();
            token = generation;
        }
        onPlaying();
        handler.post(() -> {
            if (token == generation && onSeekComplete != null) onSeekComplete.onSeekComplete(this);
        });
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!playing) return position;
        // Position comes from the uptime clock since start or the last seek, capped at the
        // duration, not from decoded frames as in ijkplayer; for example, 2,000 ms plus 1,500 ms
        // elapsed gives 3,500 ms.
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    public synchronized long getDuration() {
        return duration;
    }

    @Override
    public int getVideoWidth() {
        // Width and height come only from an MP4 track header (whole part of its 16.16 value), so
        // other formats report 0, unlike ijkplayer, which reports the decoded size.
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /** No frames are decoded, so the bitmap is left as it is. */
    public boolean getCurrentFrame(Bitmap bitmap) {
        return false;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void reset() {
        synchronized (this) {
            generation++;
            prepared = playing = renderingStarted = false;
            duration = position = 0;
            videoWidth = videoHeight = 0;
            path = null;
            source = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        reset();
        onPrepared = null;
        onCompletion = null;
        onBufferingUpdate = null;
        onSeekComplete = null;
        onError = null;
        onInfo = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    // ---- reading the source: {duration ms, video width, video height} ----

    private interface Reader {
        long size() throws IOException;

        /** Fills as much of buffer as the source holds from position on; returns the count. */
        int read(long position, byte[] buffer) throws IOException;
    }

    private static long[] probe(String path, IMediaDataSource source) throws IOException {
        if (source != null) {
            long size = source.getSize();
            return probe(new Reader() {
                public long size() {
                    return size;
                }

                public int read(long position, byte[] buffer) throws IOException {
                    int n = source.readAt(position, buffer, 0, buffer.length);
                    return Math.max(n, 0);
                }
            });
        }
        if (path.startsWith("http://") || path.startsWith("https://")) return probe(httpReader(path));
        final File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        if (!file.isFile()) throw new IOException("cannot open " + path);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return probe(new Reader() {
                public long size() throws IOException {
                    return in.length();
                }

                public int read(long position, byte[] buffer) throws IOException {
                    in.seek(position);
                    int total = 0;
                    for (int n; total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0; ) total += n;
                    return total;
                }
            });
        }
    }

    /** Ranged GETs, so only the headers the parsers look at are fetched. */
    private static Reader httpReader(final String url) throws IOException {
        final long size = httpRead(url, 0, new byte[1]);
        return new Reader() {
            public long size() {
                return size;
            }

            public int read(long position, byte[] buffer) throws IOException {
                httpRead(url, position, buffer);
                return (int) Math.max(0, Math.min(buffer.length, size - position));
            }
        };
    }

    /** Reads from position into buffer and returns the resource's total length. */
    private static long httpRead(String url, long position, byte[] buffer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Range", "bytes=" + position + "-" + (position + buffer.length - 1));
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + url);
            long total = connection.getContentLengthLong();
            String range = connection.getHeaderField("Content-Range");
            if (code == 206 && range != null && range.contains("/")) {
                total = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
            }
            try (InputStream in = connection.getInputStream()) {
                if (code != 206) {
                    for (long skip = position; skip > 0; ) {
                        long n = in.skip(skip);
                        if (n <= 0) return total;
                        skip -= n;
                    }
                }
                for (int off = 0, n; off < buffer.length && (n = in.read(buffer, off, buffer.length - off)) > 0; ) off += n;
            }
            return total;
        } finally {
            connection.disconnect();
        }
    }

    private static long[] probe(Reader reader) throws IOException {
        long size = reader.size();
        if (size == 0) throw new IOException("empty source");
        byte[] head = new byte[(int) Math.min(Math.max(size, 0), 4096)];
        int n = reader.read(0, head);
        String tag = new String(head, 0, Math.min(n, 12), StandardCharsets.ISO_8859_1);
        if (tag.startsWith("RIFF") && tag.startsWith("WAVE", 8)) return new long[]{wavDuration(reader, size), 0, 0};
        if (tag.startsWith("ftyp", 4)) return mp4Info(reader, size);
        if (tag.startsWith("#EXTM3U")) return new long[]{playlistDuration(reader, size), 0, 0};
        return new long[]{mp3Duration(reader, head, n, size), 0, 0};
    }

    private static long wavDuration(Reader reader, long size) throws IOException {
        long byteRate = 0;
        byte[] chunk = new byte[20];
        for (long at = 12; at + 8 <= size; ) {
            reader.read(at, chunk);
            String id = new String(chunk, 0, 4, StandardCharsets.ISO_8859_1);
            long length = le32(chunk, 4);
            if (id.equals("fmt ")) byteRate = le32(chunk, 16);
            if (id.equals("data")) {
                if (length == 0 || length == 0xFFFFFFFFL || at + 8 + length > size) length = size - at - 8;
                return byteRate == 0 ? 0 : length * 1000 / byteRate;
            }
            at += 8 + length + (length & 1);
        }
        return 0;
    }

    private static long[] mp4Info(Reader reader, long size) throws IOException {
        long[] info = new long[3];
        mp4Boxes(reader, 0, size, info);
        return info;
    }

    /** Walks boxes from start to end, into moov and trak, reading mvhd (duration) and tkhd (size). */
    private static void mp4Boxes(Reader reader, long start, long end, long[] info) throws IOException {
        byte[] box = new byte[16];
        for (long at = start; at + 8 <= end; ) {
            reader.read(at, box);
            long length = be(box, 0, 4);
            String type = new String(box, 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (length == 1) {
                length = be(box, 8, 8);
                header = 16;
            } else if (length == 0) {
                length = end - at;
            }
            if (length < header) return;
            if (type.equals("moov") || type.equals("trak")) {
                mp4Boxes(reader, at + header, at + length, info);
            } else if (type.equals("mvhd") || type.equals("tkhd")) {
                byte[] body = new byte[(int) Math.min(length - header, 96)];
                reader.read(at + header, body);
                boolean v1 = body[0] == 1;
                if (type.equals("mvhd")) {
                    long timescale = be(body, v1 ? 20 : 12, 4);
                    long units = be(body, v1 ? 24 : 16, v1 ? 8 : 4);
                    if (timescale > 0) info[0] = units * 1000 / timescale;
                } else if (info[1] == 0) {
                    int sizeAt = v1 ? 88 : 76;
                    if (body.length >= sizeAt + 8) {
                        info[1] = be(body, sizeAt, 4) >> 16;
                        info[2] = be(body, sizeAt + 4, 4) >> 16;
                    }
                }
            }
            at += length;
        }
    }

    /** Sum of the #EXTINF segment durations. */
    private static long playlistDuration(Reader reader, long size) throws IOException {
        byte[] text = new byte[(int) Math.min(size, 1 << 20)];
        reader.read(0, text);
        double seconds = 0;
        for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            }
        }
        return (long) (seconds * 1000);
    }

    private static final int[] MP3_BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Constant-bitrate estimate from the first MPEG audio layer III frame after any ID3v2 tag. */
    private static long mp3Duration(Reader reader, byte[] head, int n, long size) throws IOException {
        long start = 0;
        if (n >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
            head = new byte[(int) Math.max(0, Math.min(4096, size - start))];
            n = reader.read(start, head);
        }
        for (int i = 0; i + 4 <= n; i++) {
            if ((head[i] & 0xff) != 0xff || (head[i + 1] & 0xe0) != 0xe0) continue;
            int version = (head[i + 1] >> 3) & 3;
            int layer = (head[i + 1] >> 1) & 3;
            int bitrateIndex = (head[i + 2] >> 4) & 15;
            if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || ((head[i + 2] >> 2) & 3) == 3) continue;
            int kbps = (version == 3 ? MP3_BITRATES_V1 : MP3_BITRATES_V2)[bitrateIndex];
            // The duration assumes a constant bitrate: bytes times 8 divided by kbps gives
            // milliseconds, so 1,600,000 bytes at 128 kbps gives 100,000 ms, whereas ijkplayer
            // reports what FFmpeg's demuxer finds.
            return (size - start - i) * 8 / kbps;
        }
        return 0;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static long be(byte[] b, int at, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) value = value << 8 | (b[at + i] & 0xffL);
        return value;
    }
}
