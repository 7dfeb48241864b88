package com.cyrino.chromecast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.cyrino.chromecast.service.CastCommunicationService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers for the casting tests: a stand-in TV (stubs/com/connectsdk) connected, asked, waited for. */
public final class StandInTv {
    private StandInTv() {
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in 50 ms steps until the condition holds; fails after about 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            idle(50);
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue("condition not met in time", met);
    }

    /** The start of an MP4 file whose movie header ('mvhd', 1000 units a second) gives that length. */
    public static byte[] mp4(int seconds) {
        return ByteBuffer.allocate(132).putInt(16).put("ftypisom".getBytes()).putInt(512).putInt(116).put("moov".getBytes())
                .putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).array();
    }

    /** A connected TV, as the picker leaves it in the session. */
    public static ConnectableDevice connect(DeviceService service) {
        ConnectableDevice tv = new ConnectableDevice(service);
        tv.connect();
        idle(0);
        return CastCommunicationService.connectedDevice = tv;
    }

    /** The answer to one request made with a listener of that type (null after an error). */
    @SuppressWarnings("unchecked")
    private static <L> Object ask(Class<L> type, Consumer<L> request) {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept((L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("onSuccess") ? answer.getAndSet(args[0]) : null));
        idle(0);
        return answer.get();
    }

    public static MediaInfo media(ConnectableDevice tv) {
        return (MediaInfo) ask(MediaPlayer.MediaInfoListener.class, tv.getCapability(MediaPlayer.class)::getMediaInfo);
    }

    public static MediaControl.PlayStateStatus state(ConnectableDevice tv) {
        return (MediaControl.PlayStateStatus) ask(MediaControl.PlayStateListener.class, tv.getCapability(MediaControl.class)::getPlayState);
    }

    /** In ms. */
    public static long position(ConnectableDevice tv) {
        return (Long) ask(MediaControl.PositionListener.class, tv.getCapability(MediaControl.class)::getPosition);
    }

    public static float volume(ConnectableDevice tv) {
        return (Float) ask(VolumeControl.VolumeListener.class, tv.getCapability(VolumeControl.class)::getVolume);
    }

    /** Waits until the TV plays (has fetched) an address starting with urlStart. */
    public static MediaInfo playing(ConnectableDevice tv, String urlStart) throws InterruptedException {
        AtomicReference<MediaInfo> media = new AtomicReference<>();
        waitFor(() -> media.updateAndGet(m -> media(tv)) != null && media.get().getUrl().startsWith(urlStart));
        return media.get();
    }

    /** Waits for the app to start that service and gives its intent; other started services are passed over. */
    public static Intent started(Class<?> service) throws InterruptedException {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(() -> {
            for (Intent i; found.get() == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                found.set(i.getComponent().getClassName().equals(service.getName()) ? i : null);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The simple names of the services stopped since the last call. */
    public static String stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return names.toString();
    }

    /** What the system reports as running, for the app's isServiceRunning checks. */
    public static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : services) {
            list.add(new ActivityManager.RunningServiceInfo());
            list.get(list.size() - 1).service = new ComponentName(RuntimeEnvironment.getApplication(), c);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(list);
    }
}
