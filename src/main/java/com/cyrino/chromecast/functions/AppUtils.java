package com.cyrino.chromecast.functions;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by the screens and services: window style, dialogs, keys, ids and checks.
 */
public class AppUtils {

    // Status bar in the theme's dark primary colour, drawn by the window itself.
    public static void applyWindowStyle(boolean enabled, Window window) {
        if (!enabled || window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        TypedValue value = new TypedValue();
        if (window.getContext().getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(value.data);
        }
    }

    // A null button text leaves that button out; a null listener only closes the dialog.
    public static void showAlertDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positive);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        builder.show();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // A stable, file-name-safe key (MD5 hex) of a URL, path, name or date; null counts as "".
    // What a sender of the app's own broadcasts must hold: a signature permission the manifest declares.
    public static String broadcastPermission(Context context) {
        return context.getPackageName() + ".permission.INTERNAL_BROADCAST";
    }

    public static String toKey(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return key.toString();
        } catch (Exception e) {
            return Integer.toHexString(text == null ? 0 : text.hashCode());
        }
    }

    public static String getDeviceId(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return (id == null || id.equals("")) ? getUserId(context) : id;
    }

    // The messaging token saved by MessagingService, or "" before one arrives.
    public static String getToken(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    // An id made once for this install and kept in the "DB" preferences.
    public static synchronized String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        String id = prefs.getString("UserID", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("UserID", id).apply();
        }
        return id;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    // true when the app is exempt; there is nothing to exempt from below API 23.
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    // Writes a JPEG frame of a video file; false when the file gives no frame.
    public static boolean createThumbnail(String mediaPath, String thumbPath) {
        try {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(thumbPath)) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
    }

    // There is no billing here: only the app's own stored flag can make this true.
    public static boolean isPremium(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getBoolean("isRemoveAds", false);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // First-run setup: the install's user id and the storage folders.
    public static void setup(Context context) {
        getUserId(context);
        String base = StorageUtils.getStorageDirectory(context);
        StorageUtils.getSubDirectory(base, "Records");
        StorageUtils.getSubDirectory(base, "Cache");
    }

    // The app's name and version.
    public static void showAppInfo(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = info.versionName == null ? activity.getPackageName() : info.versionName + " (" + info.versionCode + ")";
            showAlertDialog(activity, String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager())), version, activity.getString(android.R.string.ok), null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
