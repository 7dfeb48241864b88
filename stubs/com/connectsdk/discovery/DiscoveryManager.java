// Stand-in for Connect SDK's DiscoveryManager: discovery finds one stand-in device for each registered device service.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    public enum PairingLevel { ON }

    private static DiscoveryManager instance;
    private final Map<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>> services = new LinkedHashMap<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private PairingLevel pairingLevel;
    private boolean started;

    /**
     * The context is ignored in this stub.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.onDestroy();
            instance = null;
        }
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * The level is stored but read nowhere in this stub.
     */
    public void setPairingLevel(PairingLevel level) {
        pairingLevel = level;
    }

    public void registerDeviceService(Class<? extends DeviceService> service, Class<? extends DiscoveryProvider> provider) {
        services.put(service, provider);
    }

    /** Looks for the registered kinds of device; each one found is reported on the main thread. */
    public void start() {
        started = true;
        for (final Class<? extends DeviceService> service : services.keySet()) {
            new Handler(Looper.getMainLooper()).post(() -> found(service));
        }
    }

    private void found(Class<? extends DeviceService> service) {
        if (!started) {
            return;
        }
        ConnectableDevice device;
        try {
            device = new ConnectableDevice(service.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            for (DiscoveryManagerListener l : listeners) {
                l.onDiscoveryFailed(this, new ServiceCommandError(e.toString()));
            }
            return;
        }
        if (!devices.containsKey(device.getId())) {
            devices.put(device.getId(), device);
            for (DiscoveryManagerListener l : listeners) {
                l.onDeviceAdded(this, device);
            }
        }
    }

    public void stop() {
        started = false;
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return devices;
    }

    public void onDestroy() {
        stop();
        listeners.clear();
    }
}
