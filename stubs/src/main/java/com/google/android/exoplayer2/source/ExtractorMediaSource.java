/* Stand-in for ExoPlayer 2.9's ExtractorMediaSource: a progressive file whose duration comes from its MP4 header. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ExtractorMediaSource extends BaseMediaSource {

    public static final class Factory {

        /**
         * The data source factory is ignored; media is read by file path or HTTP directly.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri.toString());
        }
    }

    private final String uri;

    private ExtractorMediaSource(String uri) {
        this.uri = uri;
    }

    /** Walks the top-level boxes, then moov, to mvhd's timescale and duration. */
    @Override
    public long loadDurationMs() throws IOException {
        byte[] box = new byte[16];
        long end = read(uri, 0, box);
        for (long at = 0; at + 8 <= end; ) {
            if (at > 0) read(uri, at, box);
            long length = be(box, 0, 4);
            String type = new String(box, 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (length == 1) {
                length = be(box, 8, 8);
                header = 16;
            } else if (length == 0) {
                length = end - at;
            }
            if (length < header) break;
            if (type.equals("moov")) {
                end = at + length;
                at += header;
                continue;
            }
            if (type.equals("mvhd")) {
                byte[] body = new byte[32];
                read(uri, at + header, body);
                boolean v1 = body[0] == 1;
                long timescale = be(body, v1 ? 20 : 12, 4);
                return timescale == 0 ? C.TIME_UNSET : be(body, v1 ? 24 : 16, v1 ? 8 : 4) * 1000 / timescale;
            }
            at += length;
        }
        // Only MP4 headers are read, so other formats, which ExoPlayer's extractors handle, give
        // no duration.
        return C.TIME_UNSET;
    }

    private static long be(byte[] b, int at, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) value = value << 8 | (b[at + i] & 0xffL);
        return value;
    }
}
