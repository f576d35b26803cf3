/*
 * Gives HLS loading plain HTTP data sources. The segment index is ignored, and each call builds a
 * new factory that sends the fixed user agent "user-agent".
 */
package com.dratavia.abc.singleactivity

import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource

internal object HlsHttpDataSourceFactory: HlsDataSourceFactory {
    override fun createDataSource(index: Int): DataSource {
        return createHttpDataSource(index)
    }

    private fun createHttpDataSource(index: Int): HttpDataSource {
        return DefaultHttpDataSourceFactory("user-agent").createDataSource()
    }
}
