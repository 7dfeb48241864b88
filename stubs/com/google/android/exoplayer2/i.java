// Stand-in for ExoPlayerFactory (obfuscated name): makes the stand-in player.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.d.c;

public final class i {
    private i() {
    }

    public static ac a(Context context, c trackSelector) {
        return new ac(context);
    }
}
