// Stand-in for Connect SDK's RokuService: a stand-in Roku device.
package com.connectsdk.service;

public class RokuService extends DeviceService {
    public RokuService() {
        super("Roku");
    }
}
