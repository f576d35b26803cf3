/* Stand-in for ExoPlayer's DefaultHttpDataSourceFactory: the player opens the URLs itself. */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        // Empty source: the user agent shows only in toString.
        return new HttpDataSource() {
            @Override
            public String toString() {
                return "HttpDataSource(" + userAgent + ")";
            }
        };
    }
}
