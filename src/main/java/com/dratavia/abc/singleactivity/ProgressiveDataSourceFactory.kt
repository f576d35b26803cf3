/*
 * Gives progressive (non-HLS) media loading its HTTP data sources, building a new default factory
 * with the fixed user agent "user-agent" on each call.
 */
package com.dratavia.abc.singleactivity

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource

internal object ProgressiveDataSourceFactory: DataSource.Factory {
    override fun createDataSource(): DataSource {
        return createHttpDataSource()
    }

    private fun createHttpDataSource(): HttpDataSource {
        return DefaultHttpDataSourceFactory("user-agent").createDataSource()
    }
}
