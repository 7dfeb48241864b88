// Stand-in for ExoPlayer's Timeline (obfuscated name); only passed to the listener's timeline callback.
package com.google.android.exoplayer2;

public final class ad {
}
