// Stand-in for android.support.v4.media.session.MediaSessionCompat (support-media-compat): hands on to a platform android.media.session.MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.support.v4.media.VolumeProviderCompat;

public class MediaSessionCompat {
    public static final int FLAG_HANDLES_MEDIA_BUTTONS = 1;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = 2;

    private final MediaSession session;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    @SuppressWarnings("deprecation")
    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state == null ? null : (PlaybackState) state.getPlaybackState());
    }

    /**
     * A null provider throws NullPointerException here; the library throws
     * IllegalArgumentException.
     */
    public void setPlaybackToRemote(VolumeProviderCompat volumeProvider) {
        session.setPlaybackToRemote((VolumeProvider) volumeProvider.getVolumeProvider());
    }

    public void setActive(boolean active) {
        session.setActive(active);
    }

    public void release() {
        session.release();
    }
}
