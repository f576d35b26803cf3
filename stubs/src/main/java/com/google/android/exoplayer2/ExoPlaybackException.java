/* Stand-in for ExoPlayer's ExoPlaybackException: a source that could not be loaded. */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Exception cause) {
        super(cause);
    }
}
