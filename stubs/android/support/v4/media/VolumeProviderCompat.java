// Stand-in for android.support.v4.media.VolumeProviderCompat (support-media-compat): keeps the volume and hands on to a platform android.media.VolumeProvider.
package android.support.v4.media;

import android.media.VolumeProvider;

public abstract class VolumeProviderCompat {
    public static final int VOLUME_CONTROL_ABSOLUTE = 2;

    private final VolumeProvider provider;
    private int currentVolume;

    public VolumeProviderCompat(int volumeControl, int maxVolume, int currentVolume) {
        this.currentVolume = currentVolume;
        // The platform provider is made at once here, unlike the library, which makes it on the
        // first getVolumeProvider call.
        provider = new VolumeProvider(volumeControl, maxVolume, currentVolume) {
            @Override
            public void onSetVolumeTo(int volume) { VolumeProviderCompat.this.onSetVolumeTo(volume); }

            @Override
            public void onAdjustVolume(int direction) { VolumeProviderCompat.this.onAdjustVolume(direction); }
        };
    }

    public final int getCurrentVolume() { return currentVolume; }

    public final void setCurrentVolume(int currentVolume) {
        this.currentVolume = currentVolume;
        provider.setCurrentVolume(currentVolume);
    }

    public void onSetVolumeTo(int volume) {
    }

    public void onAdjustVolume(int direction) {
    }

    /** The platform provider that a MediaSession plays to. */
    public Object getVolumeProvider() { return provider; }
}
