/*
 * Receives Firebase Cloud Messaging events and turns them into device registration and
 * NotificationService starts. A new token is saved in the "DB" preferences file. When a stored
 * flag allows it, the token is also posted with device details to a remote registration endpoint.
 * For each message, any running NotificationService is stopped first. A start carrying the
 * notification fields as extras is then posted 500 ms later on the main thread. Data payloads can
 * be limited to devices where a named package is, or is not, installed.
 */
package com.cyrino.chromecast.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.HttpClient;
import com.cyrino.chromecast.service.NotificationService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Copied from preferences in onNewToken before the registration thread starts; the thread then
     * reads them from this instance.
     */
    private long deviceNo;
    private String deviceHash;

    @Override
    public void onNewToken(String refreshedToken) {
        // The new token is stored whatever happens with registration below; apply() changes the
        // in-memory preferences at once and writes to disk in the background.
        SharedPreferences db = getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = db.edit();
        editor.putString("firebaseToken", refreshedToken);
        editor.apply();
        // These default to 0 and an empty string when the keys are absent.
        deviceNo = db.getLong("DeviceNo", 0);
        deviceHash = db.getString("DeviceHash", "");
        // Registration runs only when the boolean stored under the key read from this string
        // resource is true; when the key is absent it defaults to false and only the local save
        // happens.
        if (db.getBoolean(getString(R.style.ThemeOverlay_AppCompat), false)) {
            // Android forbids network calls on the main thread, so the POST runs on a plain
            // background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> postParams = new HashMap<>();
                        postParams.put("DeviceNo", String.valueOf(deviceNo));
                        postParams.put("DeviceHash", deviceHash);
                        postParams.put("Locale", Locale.getDefault().toString());
                        // Integer division drops the milliseconds, so 12,345 ms is sent as "12".
                        postParams.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                        postParams.put("TimeZone", AppUtils.getTimeZone());
                        postParams.put("Token", AppUtils.getToken(MessagingService.this));
                        postParams.put("UserID", AppUtils.getUserId(MessagingService.this));
                        // The endpoint URL is two string resources joined and followed by
                        // "/register.php".
                        String res = new HttpClient().fetchText(getString(R.style.Base_ThemeOverlay_AppCompat_ActionBar) +
                                getString(R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar) + "/register.php", postParams, null, null);
                        // Only the exact response "error" triggers one retry with the same
                        // parameters, against a URL whose first part comes from a different string
                        // resource; the retry's response is ignored.
                        if (res.equals("error")) {
                            new HttpClient().fetchText(getString(R.style.Base_ThemeOverlay_AppCompat) +
                                    getString(R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar) + "/register.php", postParams, null, null);
                        }
                    } catch (Exception e) {
                        // An exception from either request is printed and dropped, so registration
                        // is attempted at most twice per token.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        try {
            // Data and notification payloads are handled independently, so a message carrying both
            // starts the service twice.
            if (remoteMessage.getData().size() > 0) {
                final Map<String, String> data = remoteMessage.getData();
                boolean targeted = true;
                // An empty package value means no install condition. A data message without a
                // package key makes data.get return null, and the call throws into the outer
                // catch, which also skips the notification branch below.
                if (!data.get("package").equals("")) {
                    boolean packageInstalled = false;
                    PackageManager packageManager = getPackageManager();
                    // getPackageInfo throws when the package is not installed, which leaves
                    // packageInstalled false.
                    try {
                        packageManager.getPackageInfo(data.get("package"), PackageManager.GET_META_DATA);
                        packageInstalled = true;
                    } catch (Exception e) {
                        // package is not installed
                    }
                    // The message targets this device only when packageExists matches the real
                    // install state. For example, "true" with the package missing gives true !=
                    // false, so nothing is shown.
                    if (Boolean.parseBoolean(data.get("packageExists")) != packageInstalled) {
                        targeted = false;
                    }
                }
                if (targeted) {
                    // Stopping first means the start posted 500 ms later creates a fresh
                    // NotificationService that receives these extras.
                    stopService(new Intent(MessagingService.this, NotificationService.class));
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MessagingService.this, NotificationService.class);
                            intent.putExtra("setNotificationID", data.get("setNotificationID"));
                            intent.putExtra("setTicker", data.get("setTicker"));
                            intent.putExtra("setContentIcon", data.get("setContentIcon"));
                            intent.putExtra("setContentTitle", data.get("setContentTitle"));
                            intent.putExtra("setContentText", data.get("setContentText"));
                            // Flags arrive as strings; only "true" in any letter case becomes
                            // true, and a missing value becomes false.
                            intent.putExtra("NoClearEnabled", Boolean.parseBoolean(data.get("NoClearEnabled")));
                            intent.putExtra("SoundEnabled", Boolean.parseBoolean(data.get("SoundEnabled")));
                            intent.putExtra("VibrationEnabled", Boolean.parseBoolean(data.get("VibrationEnabled")));
                            intent.putExtra("openedReport", Boolean.parseBoolean(data.get("openedReport")));
                            intent.putExtra("receivedReport", Boolean.parseBoolean(data.get("receivedReport")));
                            intent.putExtra("setUri", data.get("setUri"));
                            startService(intent);
                        }
                    }, 500);
                }
            }
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                // A plain notification payload uses its title as both ticker and title, sends an
                // empty ID and icon, turns sound and vibration on, and passes "startApp" as the
                // URI.
                stopService(new Intent(MessagingService.this, NotificationService.class));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MessagingService.this, NotificationService.class);
                        intent.putExtra("setNotificationID", "");
                        intent.putExtra("setTicker", remoteMessage.getNotification().getTitle());
                        intent.putExtra("setContentIcon", "");
                        intent.putExtra("setContentTitle", remoteMessage.getNotification().getTitle());
                        intent.putExtra("setContentText", remoteMessage.getNotification().getBody());
                        intent.putExtra("NoClearEnabled", false);
                        intent.putExtra("SoundEnabled", true);
                        intent.putExtra("VibrationEnabled", true);
                        intent.putExtra("openedReport", false);
                        intent.putExtra("receivedReport", false);
                        intent.putExtra("setUri", "startApp");
                        startService(intent);
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
