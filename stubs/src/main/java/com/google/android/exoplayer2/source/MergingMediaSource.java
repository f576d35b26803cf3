/* Stand-in for ExoPlayer's MergingMediaSource: sources played side by side; the longest known duration counts. */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class MergingMediaSource extends BaseMediaSource {

    private final MediaSource[] sources;

    public MergingMediaSource(MediaSource... mediaSources) {
        sources = mediaSources;
    }

    @Override
    public long loadDurationMs() throws IOException {
        long duration = C.TIME_UNSET;
        for (MediaSource source : sources) {
            duration = Math.max(duration, ((BaseMediaSource) source).loadDurationMs());
        }
        return duration;
    }
}
