/*
 * A started service with no work of its own that refuses binding by returning null.
 */
package com.cyrino.chromecast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FFmpegTranscodeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
