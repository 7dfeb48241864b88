// Stand-in for ExoPlayer's DefaultTrackSelector (obfuscated name); the stand-in player plays one track.
package com.google.android.exoplayer2.d;

public final class c {
    final a.a_2 factory;

    public c(a.a_2 factory) {
        this.factory = factory;
    }
}
