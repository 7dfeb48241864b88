// Stand-in for ExoPlayer's DefaultBandwidthMeter (obfuscated name); measures nothing.
package com.google.android.exoplayer2.upstream;

public final class i {
}
