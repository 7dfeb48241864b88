// Stand-in for Connect SDK's DeviceService: a plain stand-in TV that keeps what it is told to play as its state
// and learns the media's length from what it fetches.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.WebAppSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instead of sending commands to a device, this stub is the device: it keeps the media, play
 * state, position, volume and open web app in memory, and each listener gets its answer posted to
 * the main thread.
 */
public class DeviceService implements MediaPlayer, MediaControl, VolumeControl, KeyControl, WebAppLauncher {
    public enum PairingType { FIRST_SCREEN, PIN_CODE, MIXED }

    /** What this stand-in TV can do: everything it implements below. */
    public static final List<String> CAPABILITIES = Arrays.asList("MediaPlayer.MediaInfo.Get",
            "MediaPlayer.MediaInfo.Subscribe", "MediaPlayer.Subtitle.SRT", "MediaPlayer.Subtitle.WebVTT",
            "MediaControl.PlayState", "MediaControl.PlayState.Subscribe", "MediaControl.Duration",
            "MediaControl.Position", "MediaControl.Seek", "VolumeControl.Get", "VolumeControl.Set",
            "VolumeControl.Subscribe", "KeyControl.Back");

    /** What fetch gives for an answer that is no media (a web page): the TV cannot tell a state. */
    private static final long NOT_MEDIA = -2;
    private final String serviceName;
    private final String userAgent;
    private final List<PlayStateListener> playStateSubscribers = new CopyOnWriteArrayList<>();
    private final List<MediaInfoListener> mediaInfoSubscribers = new CopyOnWriteArrayList<>();
    private final List<VolumeListener> volumeSubscribers = new CopyOnWriteArrayList<>();
    private MediaInfo media;
    private PlayStateStatus playState = PlayStateStatus.Idle;
    private long position;
    private long duration = -1;
    private long since;
    private float rate = 1;
    private boolean loop;
    private float volume = 0.5f;
    private String webAppId;

    protected DeviceService(String serviceName) {
        this.serviceName = serviceName;
        userAgent = "Mozilla/5.0 (Linux; SmartTV) AppleWebKit/537.36 (KHTML, like Gecko) StandInTV/1.0 ("
                + serviceName + ")";
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static <T> void success(final ResponseListener<T> listener, final T value) {
        if (listener != null) {
            post(() -> listener.onSuccess(value));
        }
    }

    static void error(final ResponseListener<?> listener, final String message) {
        if (listener != null) {
            post(() -> listener.onError(new ServiceCommandError(message)));
        }
    }

    /** Moves the position on by the time played since the last look, and ends or loops the media at its end. */
    private long position() {
        if (playState == PlayStateStatus.Playing) {
            long now = SystemClock.elapsedRealtime();
            position = Math.max(0, position + (long) ((now - since) * rate));
            since = now;
            if (duration > 0 && position >= duration) {
                if (loop) {
                    position %= duration;
                } else {
                    position = duration;
                    setPlayState(PlayStateStatus.Finished);
                }
            }
        }
        return position;
    }

    private void setPlayState(PlayStateStatus state) {
        playState = state;
        since = SystemClock.elapsedRealtime();
        for (PlayStateListener l : playStateSubscribers) {
            success(l, state);
        }
    }

    private void unload() {
        media = null;
        position = 0;
        duration = -1;
        setPlayState(PlayStateStatus.Idle);
    }

    private <L> ServiceSubscription<L> subscribe(final List<L> subscribers, final L listener) {
        subscribers.add(listener);
        return () -> subscribers.remove(listener);
    }

    /** Requests the address as a TV would, with its own user agent; returns the length it finds, -1, or NOT_MEDIA. */
    private long fetch(String address) throws IOException {
        if (address == null || !(address.startsWith("http://") || address.startsWith("https://"))) {
            throw new IOException("Cannot play " + address);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setRequestProperty("User-Agent", userAgent);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        try {
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + address);
            }
            if (String.valueOf(c.getContentType()).startsWith("text/html")) {
                return NOT_MEDIA;
            }
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (start.size() < 65536 && (n = in.read(buffer)) != -1) {
                start.write(buffer, 0, n);
            }
        } finally {
            c.disconnect();
        }
        return length(start.toByteArray());
    }

    /** The length in ms that the start of a media tells: an ended HLS playlist's segments, an MP4's movie header. */
    private static long length(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (text.startsWith("#EXTM3U")) {
            double seconds = 0;
            for (Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(text); m.find(); ) {
                seconds += Double.parseDouble(m.group(1));
            }
            return text.contains("#EXT-X-ENDLIST") && seconds > 0 ? Math.round(seconds * 1000) : -1;
        }
        ByteBuffer box = ByteBuffer.wrap(data);
        for (int at = 0; at + 8 <= data.length; ) {
            long size = box.getInt(at) & 0xffffffffL;
            String type = text.substring(at + 4, at + 8);
            boolean v1 = at + 8 < data.length && data[at + 8] == 1;
            if (type.equals("moov")) {
                at += 8; // the movie's own boxes follow
            } else if (type.equals("mvhd") && at + (v1 ? 40 : 28) <= data.length) {
                long scale = box.getInt(at + (v1 ? 28 : 20)) & 0xffffffffL;
                long units = v1 ? box.getLong(at + 32) : box.getInt(at + 24) & 0xffffffffL;
                return scale > 0 ? units * 1000 / scale : -1;
            } else if (size < 8 || at + size > data.length) {
                break; // the rest was not fetched
            } else {
                at += size;
            }
        }
        return -1;
    }

    @Override
    public void playMedia(final MediaInfo mediaInfo, final boolean shouldLoop, final LaunchListener listener) {
        // The fetch blocks, so it runs on a new thread; if it fails, whatever was loaded is
        // unloaded and the error is posted.
        new Thread(() -> {
            long length;
            try {
                length = fetch(mediaInfo.getUrl());
            } catch (IOException e) {
                synchronized (DeviceService.this) {
                    unload();
                }
                error(listener, e.getMessage());
                return;
            }
            synchronized (DeviceService.this) {
                media = mediaInfo;
                loop = shouldLoop;
                position = 0;
                // NOT_MEDIA (-2) is kept as duration -1, an unknown length, while the state
                // becomes Unknown.
                duration = Math.max(-1, length);
                rate = 1;
                setPlayState(length == NOT_MEDIA ? PlayStateStatus.Unknown : PlayStateStatus.Playing);
                for (MediaInfoListener l : mediaInfoSubscribers) {
                    success(l, mediaInfo);
                }
            }
            success(listener, new MediaLaunchObject(DeviceService.this));
        }).start();
    }

    @Override
    public synchronized void getMediaInfo(MediaInfoListener listener) {
        if (media == null) {
            error(listener, "No media loaded");
        } else {
            success(listener, media);
        }
    }

    @Override
    public synchronized ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        if (media != null) {
            success(listener, media);
        }
        return subscribe(mediaInfoSubscribers, listener);
    }

    private boolean play(float newRate, ResponseListener<Object> listener) {
        position();
        if (media == null) {
            error(listener, "No media loaded");
            return false;
        }
        if (playState == PlayStateStatus.Finished) {
            position = 0;
        }
        rate = newRate;
        setPlayState(PlayStateStatus.Playing);
        success(listener, null);
        return true;
    }

    @Override
    public synchronized void play(ResponseListener<Object> listener) {
        play(1, listener);
    }

    @Override
    public synchronized void fastForward(ResponseListener<Object> listener) {
        play(2, listener);
    }

    @Override
    public synchronized void rewind(ResponseListener<Object> listener) {
        play(-2, listener);
    }

    @Override
    public synchronized void pause(ResponseListener<Object> listener) {
        position();
        if (media == null) {
            error(listener, "No media loaded");
            return;
        }
        setPlayState(PlayStateStatus.Paused);
        success(listener, null);
    }

    @Override
    public synchronized void stop(ResponseListener<Object> listener) {
        unload();
        success(listener, null);
    }

    @Override
    public synchronized void seek(long newPosition, ResponseListener<Object> listener) {
        position();
        if (media == null) {
            error(listener, "No media loaded");
            return;
        }
        position = duration > 0 ? Math.min(Math.max(0, newPosition), duration) : Math.max(0, newPosition);
        since = SystemClock.elapsedRealtime();
        position();
        success(listener, null);
    }

    @Override
    public synchronized void getDuration(DurationListener listener) {
        if (media == null) {
            error(listener, "No media loaded");
        } else {
            success(listener, duration);
        }
    }

    @Override
    public synchronized void getPosition(PositionListener listener) {
        success(listener, position());
    }

    @Override
    public synchronized void getPlayState(PlayStateListener listener) {
        position();
        success(listener, playState);
    }

    @Override
    public synchronized ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        position();
        success(listener, playState);
        return subscribe(playStateSubscribers, listener);
    }

    @Override
    public synchronized void getVolume(VolumeListener listener) {
        success(listener, volume);
    }

    @Override
    public synchronized void setVolume(float newVolume, ResponseListener<Object> listener) {
        volume = Math.min(1f, Math.max(0f, newVolume));
        for (VolumeListener l : volumeSubscribers) {
            success(l, volume);
        }
        success(listener, null);
    }

    @Override
    public synchronized ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        success(listener, volume);
        return subscribe(volumeSubscribers, listener);
    }

    /** Back leaves the media being played, or else the web app that is open. */
    @Override
    public synchronized void back(ResponseListener<Object> listener) {
        if (media != null) {
            unload();
        } else {
            webAppId = null;
        }
        success(listener, null);
    }

    @Override
    public synchronized void launchWebApp(String id, boolean relaunchIfRunning, WebAppSession.LaunchListener listener) {
        if (relaunchIfRunning || !id.equals(webAppId)) {
            unload();
        }
        webAppId = id;
        success(listener, new WebAppSession(id));
    }
}
