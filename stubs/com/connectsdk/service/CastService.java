// Stand-in for Connect SDK's CastService: a stand-in Google Cast device and the receiver app id it launches.
package com.connectsdk.service;

public class CastService extends DeviceService {
    private static String applicationID;

    public CastService() {
        super("Chromecast");
    }

    public static void setApplicationID(String id) {
        applicationID = id;
    }

    public static String getApplicationID() {
        return applicationID;
    }
}
