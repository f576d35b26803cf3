/* Stand-in for ExoPlayer 2.9's SimpleExoPlayer: renders nothing; loads the source's duration on a loader thread, then plays by the clock, reporting states and errors on the main thread. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long duration = C.TIME_UNSET;
    private long position;
    private long clockStart;
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        final int token = ++generation;
        position = 0;
        duration = C.TIME_UNSET;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                // The cast means only sources extending this BaseMediaSource can be prepared; any
                // other gives a ClassCastException, reported through onPlayerError, while
                // ExoPlayer takes any MediaSource.
                long loaded = ((BaseMediaSource) mediaSource).loadDurationMs();
                handler.post(() -> {
                    if (token != generation) return;
                    duration = loaded;
                    clockStart = SystemClock.uptimeMillis();
                    setState(STATE_READY);
                    scheduleEnd();
                });
            } catch (IOException | RuntimeException e) {
                handler.post(() -> {
                    if (token != generation) return;
                    ExoPlaybackException error = new ExoPlaybackException(e);
                    for (EventListener listener : listeners) listener.onPlayerError(error);
                    setState(STATE_IDLE);
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    private void setState(int newState) {
        state = newState;
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
    }

    /** Ends playback when the clock reaches a known duration. */
    private void scheduleEnd() {
        handler.removeCallbacksAndMessages(this);
        if (!running() || duration == C.TIME_UNSET) return;
        final int token = generation;
        handler.postAtTime(() -> {
            if (token != generation || !running()) return;
            position = duration;
            setState(STATE_ENDED);
        }, this, SystemClock.uptimeMillis() + Math.max(0, duration - getCurrentPosition()));
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        position = getCurrentPosition();
        clockStart = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
        scheduleEnd();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = duration == C.TIME_UNSET ? Math.max(0, positionMs) : Math.max(0, Math.min(positionMs, duration));
        clockStart = SystemClock.uptimeMillis();
        if (state == STATE_ENDED) setState(STATE_READY);
        scheduleEnd();
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Counted on the uptime clock rather than from played media: position 1000 and 500 ms of
     * running give 1500, held at the duration when it is known.
     */
    public long getCurrentPosition() {
        if (!running()) return position;
        long now = position + SystemClock.uptimeMillis() - clockStart;
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
    }

    public void stop() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        position = getCurrentPosition();
        if (state != STATE_IDLE) setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }
}
