// Stand-in for Connect SDK's FireTVService: a stand-in Fire TV device.
package com.connectsdk.service;

public class FireTVService extends DeviceService {
    public FireTVService() {
        super("FireTV");
    }
}
