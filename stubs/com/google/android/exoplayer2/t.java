// Stand-in for ExoPlayer's PlaybackParameters (obfuscated name); only passed to the listener's parameters callback.
package com.google.android.exoplayer2;

public final class t {
}
