// Stand-in for ExoPlayer's TrackSelectionArray (obfuscated name); only passed to the listener's tracks callback.
package com.google.android.exoplayer2.d;

public final class g {
}
