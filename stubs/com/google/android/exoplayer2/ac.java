// Stand-in for ExoPlayer's SimpleExoPlayer (obfuscated name): a player that decodes nothing but keeps its state
// (source, play-when-ready, position running while playing, seek, stop, release) and tells its listeners.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ac implements v {
    private final Context context;
    private final Handler handler;
    private final List<v.b> listeners = new CopyOnWriteArrayList<>();
    private int state = 1;
    private boolean playWhenReady;
    private long duration = MediaSource.TIME_UNSET;
    private long basePosition;
    private long baseTime;
    private int generation;
    private boolean released;
    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            basePosition = duration;
            baseTime = SystemClock.elapsedRealtime();
            setState(4);
        }
    };

    ac(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Adds a listener. */
    public void a(v.b listener) {
        listeners.add(listener);
    }

    /** Prepares the source: buffering, then ready once it opens, or an error when it does not. */
    public void a(final MediaSource source) {
        if (released) return;
        final int token = ++generation;
        handler.removeCallbacks(endReached);
        duration = MediaSource.TIME_UNSET;
        basePosition = 0;
        baseTime = SystemClock.elapsedRealtime();
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long length = MediaSource.TIME_UNSET;
                Exception failure = null;
                try {
                    length = source.open(context);
                } catch (Exception e) {
                    failure = e;
                }
                final long opened = length;
                final Exception error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (token != generation) return;
                        if (error != null) {
                            setState(1);
                            for (v.b listener : listeners) {
                                listener.a(new ExoPlaybackException(error));
                            }
                        } else {
                            duration = opened;
                            baseTime = SystemClock.elapsedRealtime();
                            setState(3);
                            scheduleEnd();
                        }
                    }
                });
            }
        }, "StandInPlayer").start();
    }

    /** Sets play-when-ready. */
    public void a(boolean play) {
        if (released || play == playWhenReady) return;
        basePosition = o();
        baseTime = SystemClock.elapsedRealtime();
        playWhenReady = play;
        for (v.b listener : listeners) {
            listener.a(playWhenReady, state);
        }
        scheduleEnd();
    }

    /** Play-when-ready. */
    public boolean e() {
        return playWhenReady;
    }

    /** Seeks to a position in ms. */
    public void a(long positionMs) {
        if (released) return;
        basePosition = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        baseTime = SystemClock.elapsedRealtime();
        // A seek from the ended state goes straight back to ready here, with no buffering state in
        // between as ExoPlayer's real player would report.
        if (state == 4 && basePosition < duration) {
            setState(3);
        }
        for (v.b listener : listeners) {
            listener.a();
        }
        scheduleEnd();
    }

    /** Stops playback and drops the source; the position is kept. */
    public void j() {
        if (released) return;
        basePosition = o();
        generation++;
        handler.removeCallbacks(endReached);
        duration = MediaSource.TIME_UNSET;
        setState(1);
    }

    /** Releases the player; it reports nothing more. */
    public void i() {
        released = true;
        generation++;
        handler.removeCallbacks(endReached);
        listeners.clear();
        state = 1;
        playWhenReady = false;
    }

    /** Duration in ms, or TIME_UNSET when not known. */
    public long n() {
        return duration;
    }

    /** Position in ms; it runs while ready and playing. */
    public long o() {
        // The position counts wall-clock time since playback last started or changed, not decoded
        // media, so it keeps running as long as the state is ready and play-when-ready is set.
        long position = basePosition;
        if (state == 3 && playWhenReady) {
            position += SystemClock.elapsedRealtime() - baseTime;
        }
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private void setState(int newState) {
        if (newState == state) return;
        state = newState;
        for (v.b listener : listeners) {
            listener.a(playWhenReady, state);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endReached);
        // An end is scheduled only when the duration is known, so a source that reports
        // TIME_UNSET, which is every source except an ended HLS playlist, never reaches the ended
        // state here, unlike ExoPlayer, which ends at the real end of the media.
        if (state == 3 && playWhenReady && duration > 0) {
            handler.postDelayed(endReached, Math.max(0, duration - o()));
        }
    }
}
