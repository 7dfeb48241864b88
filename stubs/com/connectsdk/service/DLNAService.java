// Stand-in for Connect SDK's DLNAService: a stand-in DLNA device.
package com.connectsdk.service;

public class DLNAService extends DeviceService {
    public DLNAService() {
        super("DLNA");
    }
}
