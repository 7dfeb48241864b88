// Stand-in for ExoPlayer's TrackGroupArray (obfuscated name); only passed to the listener's tracks callback.
package com.google.android.exoplayer2.source;

public final class v {
}
