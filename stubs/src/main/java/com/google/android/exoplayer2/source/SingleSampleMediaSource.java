/* Stand-in for ExoPlayer's SingleSampleMediaSource: a side-loaded sample (here subtitles) of the given duration. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SingleSampleMediaSource extends BaseMediaSource {

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            // Ignores the URI and format, keeping only the duration; the file is never read.
            return new SingleSampleMediaSource(durationUs);
        }
    }

    private final long durationUs;

    private SingleSampleMediaSource(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public long loadDurationMs() {
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }
}
