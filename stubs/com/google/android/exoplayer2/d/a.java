// Stand-in for ExoPlayer's AdaptiveTrackSelection (obfuscated name) and its factory a_2.
package com.google.android.exoplayer2.d;

import com.google.android.exoplayer2.upstream.i;

public final class a {
    private a() {
    }

    public static final class a_2 {
        final i bandwidthMeter;

        public a_2(i bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
