/* Stand-in for ExoPlayer's HlsDataSourceFactory. */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DataSource;

public interface HlsDataSourceFactory {

    DataSource createDataSource(int dataType);
}
