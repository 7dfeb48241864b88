// Stand-in for Connect SDK's WebAppSession: a web app running on a stand-in device.
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

public class WebAppSession {
    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }

    public final String webAppId;

    public WebAppSession(String webAppId) {
        this.webAppId = webAppId;
    }
}
