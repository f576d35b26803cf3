/* Stand-in for ExoPlayer's HlsMediaSource: its duration is the sum of the playlist's #EXTINF segments. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource extends BaseMediaSource {

    public static final class Factory {

        /**
         * The factory is ignored; the playlist is fetched with java.net.URL directly.
         */
        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri.toString());
        }
    }

    private final String uri;

    private HlsMediaSource(String uri) {
        this.uri = uri;
    }

    @Override
    public long loadDurationMs() throws IOException {
        double seconds = 0;
        boolean ended = false;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(uri).openStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) throw new IOException("not an HLS playlist: " + uri);
            // Only this playlist's own #EXTINF tags count; a master playlist's variant playlists
            // are not followed, unlike ExoPlayer.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                }
                ended |= line.equals("#EXT-X-ENDLIST");
            }
        }
        // A live playlist (no end tag) has no duration, as in ExoPlayer.
        return ended ? (long) (seconds * 1000) : C.TIME_UNSET;
    }
}
