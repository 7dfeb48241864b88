// Stand-in for ExoPlayer's Player interface (obfuscated name) and its event listener.
package com.google.android.exoplayer2;

public interface v {

    /** Listener of a player's events; callbacks run on the thread that made the player. */
    interface b {
        /** A seek was carried out. */
        void a();

        /** The source started or stopped loading. */
        void a(boolean isLoading);

        /** Shuffle mode changed. */
        void b(boolean shuffleModeEnabled);

        /** The position jumped (seek, next item). */
        void a_(int reason);

        /** Repeat mode changed. */
        void b(int repeatMode);

        /** The timeline changed. */
        void a(ad timeline, Object manifest, int reason);

        /** The tracks changed. */
        void a(com.google.android.exoplayer2.source.v trackGroups, com.google.android.exoplayer2.d.g trackSelections);

        /** Speed or pitch changed. */
        void a(t playbackParameters);

        /** The source failed; the player is idle afterwards. */
        void a(ExoPlaybackException error);

        /** Play-when-ready or the state changed: 1 idle, 2 buffering, 3 ready, 4 ended. */
        void a(boolean playWhenReady, int playbackState);
    }
}
