// Stand-in for Connect SDK's ConnectableDevice: one stand-in TV found by discovery, with its one device service.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DeviceService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the library's device, which can hold several services, this stub wraps exactly one.
 */
public class ConnectableDevice {
    private final DeviceService service;
    private final String id;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private DeviceService.PairingType pairingType;
    private volatile boolean connecting;
    private volatile boolean connected;
    private String pairingKey;

    public ConnectableDevice(DeviceService service) {
        this.service = service;
        id = UUID.nameUUIDFromBytes(service.getServiceName().getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return service.getServiceName();
    }

    @Override
    public String toString() {
        return getFriendlyName();
    }

    public DeviceService getServiceByName(String name) {
        return service.getServiceName().equals(name) ? service : null;
    }

    public String getConnectedServiceNames() {
        return service.getServiceName();
    }

    public boolean hasCapability(String capability) {
        // Answers from DeviceService's fixed list, not from the device's services.
        return DeviceService.CAPABILITIES.contains(capability);
    }

    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(service) ? capability.cast(service) : null;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public List<ConnectableDeviceListener> getListeners() {
        return listeners;
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = pairingType;
    }

    /** Connects on the main thread: asks for pairing first when a pairing type was set, else the device is ready. */
    public void connect() {
        connecting = true;
        // Nothing goes over the network: listeners just get onPairingRequired, while a pairing
        // type is set and no key sent, or else onDeviceReady, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            if (pairingType != null && pairingKey == null) {
                for (ConnectableDeviceListener l : listeners) {
                    l.onPairingRequired(this, service, pairingType);
                }
                return;
            }
            connecting = false;
            connected = true;
            for (ConnectableDeviceListener l : listeners) {
                l.onDeviceReady(this);
            }
        });
    }

    public void sendPairingKey(String pairingKey) {
        this.pairingKey = pairingKey;
        if (connecting) {
            connect();
        }
    }

    public void disconnect() {
        boolean wasOn = connected || connecting;
        connecting = false;
        connected = false;
        if (wasOn) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectableDeviceListener l : listeners) {
                    l.onDeviceDisconnected(this);
                }
            });
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
