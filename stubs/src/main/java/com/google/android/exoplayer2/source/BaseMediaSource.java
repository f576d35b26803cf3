/* Stand-in for ExoPlayer's BaseMediaSource: a source the stand-in player can measure. */
package com.google.android.exoplayer2.source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseMediaSource implements MediaSource {

    /**
     * The stand-in's own step in place of ExoPlayer's loading: opens the media (on a loader
     * thread) and returns its duration in ms, or C.TIME_UNSET when the format does not tell it.
     */
    public abstract long loadDurationMs() throws IOException;

    /** Reads up to buffer.length bytes at position of a file or http(s) URL; returns the media's total length. */
    static long read(String uri, long position, byte[] buffer) throws IOException {
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            File file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
            if (!file.isFile()) throw new IOException("cannot open " + uri);
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(position);
                in.read(buffer);
                return in.length();
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("Range", "bytes=" + position + "-" + (position + buffer.length - 1));
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + uri);
            long total = connection.getContentLengthLong();
            String range = connection.getHeaderField("Content-Range");
            if (code == 206 && range != null && range.contains("/")) {
                total = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
            }
            try (InputStream in = connection.getInputStream()) {
                if (code != 206 && in.skip(position) < position) return total;
                for (int off = 0, n; off < buffer.length && (n = in.read(buffer, off, buffer.length - off)) > 0; ) off += n;
            }
            return total;
        } finally {
            connection.disconnect();
        }
    }
}
