/*
 * Downloads one media URL into a fresh folder named by time, running as a foreground service that
 * reports progress through its notification and an optional static ResultReceiver. onStartCommand
 * creates the folders, then starts a worker thread that streams the response to disk and a
 * one-second Timer that turns the shared byteCounts and size texts into notification text and
 * receiver codes. Every worker path ends by calling stopService, and a tap on the notification or
 * a stop broadcast does the same. onDestroy then sets the volatile cancelled flag that halts the
 * read loop, keeps or deletes the folder, clears the saved record preferences and sends code 0.
 */
package com.cyrino.chromecast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.StorageUtils;
import com.cyrino.chromecast.functions.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadService extends Service {
    /**
     * Filled from the start intent's extras, except saveDir, which is the per-start folder under
     * Records.
     */
    private String mediaNo, mediaName, mediaUrl, headers, userAgent, saveDir;
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Set only when the read loop reaches end of stream without being cancelled; onDestroy keeps
     * the folder when it is true.
     */
    private boolean downloadComplete = false;
    /**
     * Written by onDestroy on the main thread and read by the worker thread's loop, so volatile
     * makes the stop visible between chunks.
     */
    private volatile boolean cancelled = false;
    /**
     * Ensures onDestroy tries to create the thumbnail at most once per instance.
     */
    private boolean thumbnailCreated = false;
    /**
     * Index 0 holds the bytes written so far and index 1 the Content-Length, or -1 when it is
     * unknown; the worker writes both, and the timer and onDestroy read them.
     */
    private long[] byteCounts = new long[2];
    /**
     * Read by the timer to choose a display branch; the worker empties both on each chunk.
     */
    private String totalSizeText = "", currentSizeText = "";
    private File outputFile;
    private SharedPreferences prefs = null;
    /**
     * Static, so every instance shares it and each start or setRecordReceiver call replaces it; it
     * receives 99 or 100 on each tick and 0 when the service ends.
     */
    private static ResultReceiver recordReceiver;
    private Timer progressTimer = new Timer();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            this.prefs = this.getSharedPreferences("DB", Context.MODE_PRIVATE);

            // Seconds since the epoch, used as the folder name, so each start writes to its own
            // subdirectory of Records.
            final Long currentTime = System.currentTimeMillis() / 1000;

            this.mediaNo = intent.getStringExtra("MediaNo");
            this.mediaName = intent.getStringExtra("MediaName");
            this.mediaUrl = intent.getStringExtra("MediaUrl");
            this.headers = intent.getStringExtra("Headers");
            this.userAgent = intent.getStringExtra("UserAgent");

            // Replaced on every start, and set to null when the extra is absent, which turns off
            // all receiver messages.
            FileDownloadService.recordReceiver = intent.getParcelableExtra("RecordReceiver");

            Toast.makeText(this, this.getString(R.string.start_service), Toast.LENGTH_LONG).show();

            // Tapping the notification broadcasts the stop action that stopReceiver handles, which
            // ends the service.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this.getPackageName() + ".receiver.FileDownloadServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            this.notificationBuilder = new NotificationCompat.Builder(this, "FileDownloadService")
                    .setTicker(this.getString(R.string.app_name))
                    .setContentTitle(this.getString(R.string.notification_title))
                    .setContentText(this.mediaName + " " + this.getString(R.string.download))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    // The channel id must match the builder's "FileDownloadService", or the
                    // notification has no channel on Android O and later.
                    NotificationChannel channel = new NotificationChannel("FileDownloadService", "File Download Service", NotificationManager.IMPORTANCE_MIN);

                    notificationManager.createNotificationChannel(channel);
                }
            }

            this.notification = notificationBuilder.build();
            // FLAG_NO_CLEAR stops the user from swiping the notification away while the download
            // runs.
            this.notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 3 is reused by the timer, so each progress update replaces this notification
            // instead of adding a new one.
            this.startForeground(3, this.notification);

            // The storage helpers return the string "error" on failure, and each level is checked
            // before the next folder is built on it.
            final String root = StorageUtils.getStorageDirectory(this);

            // Only a failed root path shows a toast. When either folder fails to be created, no
            // download thread or timer is started and the service stops.
            if (!root.equals("error")) {
                String recordsDir = StorageUtils.getSubDirectory(root, "Records");

                if (!recordsDir.equals("error")) {
                    this.saveDir = StorageUtils.getSubDirectory(recordsDir, currentTime.toString());

                    if (!this.saveDir.equals("error")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HttpURLConnection urlConnection = null;
                                FileOutputStream fileOutputStream = null;

                                try {
                                    // Any other scheme skips the request and stops the service at
                                    // once.
                                    if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
                                        URL url = new URL(mediaUrl);

                                        urlConnection = (HttpURLConnection) url.openConnection();

                                        // Both timeouts are 15 seconds. A stalled read throws,
                                        // lands in the catch below and stops the service.
                                        urlConnection.setInstanceFollowRedirects(true);
                                        urlConnection.setConnectTimeout(15000);
                                        urlConnection.setReadTimeout(15000);

                                        if (userAgent != null && !userAgent.equals("")) {
                                            urlConnection.setRequestProperty("User-Agent", userAgent);
                                        }

                                        // Keys are compared in lower case, and Range and
                                        // User-Agent are dropped. For example,
                                        // {"Referer":"x","range":"bytes=100-"} sends only Referer,
                                        // so the transfer never asks for a byte range. Malformed
                                        // JSON is logged and the download goes on without extra
                                        // headers.
                                        if (headers != null && !headers.equals("")) {
                                            try {
                                                JSONObject headersObject = new JSONObject(headers);

                                                for (int i = 0; i < headersObject.length(); i++) {
                                                    if (!headersObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range")
                                                            && !headersObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                        urlConnection.setRequestProperty(headersObject.names().getString(i), headersObject.get(headersObject.names().getString(i)).toString());
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // getResponseCode sends the request, so every request
                                        // property must be set above this call.
                                        int responseCode = urlConnection.getResponseCode();

                                        // Only 200 and 206 lead to a download; any other status
                                        // stops the service, and onDestroy then deletes the empty
                                        // folder.
                                        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                            urlConnection.disconnect();

                                            stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                                        } else {
                                            // The name is guessed from the URL, the
                                            // Content-Disposition header and the MIME type.
                                            String fileName = android.webkit.URLUtil.guessFileName(mediaUrl, urlConnection.getHeaderField("Content-Disposition"), urlConnection.getContentType());

                                            // Keeps 25 characters before the last dot plus the
                                            // extension. For example, a 60-character name with its
                                            // dot at index 56 becomes substring(31), which is 25
                                            // characters plus ".mp4", 29 in all.
                                            if (fileName.length() > 50) {
                                                fileName = fileName.substring(fileName.lastIndexOf(".") - 25);
                                            }

                                            // Stays -1 when the header is absent or unparsable.
                                            // That value marks an unknown size for both the timer
                                            // and onDestroy's rule on keeping the folder.
                                            long contentLength = -1;

                                            String contentLengthStr = urlConnection.getHeaderField("Content-Length");

                                            if (contentLengthStr != null) {
                                                try {
                                                    contentLength = Long.parseLong(contentLengthStr);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            byteCounts[1] = contentLength;

                                            outputFile = new File(saveDir + "/" + fileName);

                                            JSONObject infoFileObject = new JSONObject();

                                            try {
                                                String todayString = NetworkUtils.getCurrentDate();

                                                infoFileObject.put("RecordNo", mediaNo);
                                                infoFileObject.put("RecordName", mediaName);
                                                infoFileObject.put("Description", getString(R.string.notification_title));
                                                infoFileObject.put("RecordDate", todayString);
                                                // Paths are saved relative to the storage root by
                                                // removing the root prefix.
                                                infoFileObject.put("PlaylistFile", outputFile.getAbsolutePath().replace(root, ""));

                                                StorageUtils.writeToFile(saveDir + "/info.txt", infoFileObject.toString());

                                                // These keys describe the download in progress, and
                                                // onDestroy blanks all three. A JSONException from
                                                // the puts skips both this block and the info file.
                                                SharedPreferences.Editor editor = prefs.edit();

                                                editor.putString("RecordMediaPath", saveDir.replace(root, ""));
                                                editor.putString("RecordMediaNo", mediaNo);
                                                editor.putString("RecordMediaUrl", outputFile.getAbsolutePath());
                                                editor.apply();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            InputStream inputStream = urlConnection.getInputStream();
                                            fileOutputStream = new FileOutputStream(outputFile.getAbsolutePath());

                                            byte[] buffer = new byte[4096];

                                            int bufferLength;

                                            long bytesWritten = 0;

                                            // The read happens before cancelled is checked, so a
                                            // chunk read after a stop request is dropped and never
                                            // written.
                                            while ((bufferLength = inputStream.read(buffer)) != -1 && !cancelled) {
                                                bytesWritten += bufferLength;

                                                // bytesWritten only grows from zero, so this holds from
                                                // the first non-empty read on. The size texts are
                                                // emptied on every chunk, which sends the timer into
                                                // its byte-count branches.
                                                if (bytesWritten > 0) {
                                                    byteCounts[0] = bytesWritten;

                                                    totalSizeText = "";
                                                    currentSizeText = "";
                                                }

                                                fileOutputStream.write(buffer, 0, bufferLength);
                                                // Flushing each chunk keeps the file on disk current
                                                // with byteCounts[0] while other code reads the
                                                // partial file.
                                                fileOutputStream.flush();
                                            }

                                            if (!cancelled) {
                                                downloadComplete = true;
                                            }

                                            fileOutputStream.flush();
                                            fileOutputStream.close();
                                            inputStream.close();

                                            // onDestroy runs after this and decides whether to
                                            // keep the folder, based on downloadComplete and
                                            // byteCounts.
                                            stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                                        }
                                    } else {
                                        stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // After an exception downloadComplete is still false, so the
                                    // folder survives only if bytes were written and the length
                                    // was unknown.
                                    stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                                } finally {
                                    if (urlConnection != null) {
                                        urlConnection.disconnect();
                                    }
                                    // A download that failed mid-way still closes its file
                                    if (fileOutputStream != null) {
                                        try {
                                            fileOutputStream.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }).start();

                        // First runs after one second and then every second, on the Timer's own
                        // thread, reading the fields the worker writes.
                        this.progressTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Does nothing until the first bytes arrive, so neither the
                                // notification nor the receiver changes before then.
                                if (byteCounts[0] > 0) {
                                    double per;

                                    // This branch uses numbers parsed from the size texts. With
                                    // both texts set, values of 50 and 200 and a total of
                                    // 8,000,000 bytes show 8,000,000 * 50 / 200 = 2,000,000 bytes
                                    // and per = 25.0.
                                    if (!currentSizeText.equals("")) {
                                        notificationBuilder.setContentTitle(mediaName + " " + getString(R.string.download));

                                        if (totalSizeText.equals("")) {
                                            per = byteCounts[0];

                                            notificationBuilder.setContentText(currentSizeText + " " + getString(R.string.downloaded));
                                        } else {
                                            int current = NetworkUtils.parseNumber(currentSizeText);
                                            int total = NetworkUtils.parseNumber(totalSizeText);

                                            per = current * 100. / total;

                                            notificationBuilder.setContentText(StorageUtils.formatSize(byteCounts[1] * current / total) +
                                                    " / " +
                                                    StorageUtils.formatSize(byteCounts[1]) +
                                                    " - %" +
                                                    new DecimalFormat("#0.00").format(per) +
                                                    " " + getString(R.string.downloaded));
                                        }
                                    } else {
                                        // Known length: 1,048,576 of 4,194,304 bytes gives per =
                                        // 25.0, shown as "%25.00".
                                        if (byteCounts[1] >= 0) {
                                            per = byteCounts[0] * 100. / byteCounts[1];

                                            notificationBuilder.setContentTitle(mediaName + " " + getString(R.string.download));

                                            notificationBuilder.setContentText(StorageUtils.formatSize(byteCounts[0]) +
                                                    " / " +
                                                    StorageUtils.formatSize(byteCounts[1]) +
                                                    " - %" +
                                                    new DecimalFormat("#0.00").format(per) +
                                                    " " + getString(R.string.downloaded));
                                        } else {
                                            // With an unknown length, per only picks the receiver
                                            // code. It stays negative until more than 2,097,152
                                            // bytes are written: 1 MiB gives -1,048,576 and code
                                            // 99, while 3 MiB gives 1,048,576 and code 100.
                                            per = byteCounts[0] - (1024 * 1024 * 2);

                                            notificationBuilder.setContentTitle(mediaName + " " + getString(R.string.download));

                                            notificationBuilder.setContentText(StorageUtils.formatSize(byteCounts[0]) +
                                                    " " + getString(R.string.downloaded));
                                        }
                                    }

                                    notification = notificationBuilder.build();
                                    notification.flags |= Notification.FLAG_NO_CLEAR;

                                    // Calling startForeground again with the same id is how the
                                    // updated text reaches the visible notification.
                                    startForeground(3, notification);

                                    // outputFile stays null until the worker has named the file,
                                    // so no message is sent before a successful response.
                                    if (recordReceiver != null && outputFile != null) {
                                        Bundle bundle = new Bundle();

                                        bundle.putString("PlaylistFile", outputFile.getAbsolutePath());

                                        // With a known length and at least one byte, per is always
                                        // positive, so only the unknown-length branch can send 99.
                                        if (per > 0d) {
                                            recordReceiver.send(100, bundle);
                                        } else {
                                            recordReceiver.send(99, bundle);
                                        }
                                    }
                                }
                            }
                        }, 1000, 1000);
                    } else {
                        // Folder creation failed: the service stops without a toast, and no worker
                        // or timer starts.
                        stopService(new Intent(this, FileDownloadService.class));
                    }
                } else {
                    stopService(new Intent(this, FileDownloadService.class));
                }
            } else {
                // Only a failure of the storage root itself shows the system error toast.
                Toast.makeText(this, this.getString(R.string.system_error), Toast.LENGTH_LONG).show();

                stopService(new Intent(this, FileDownloadService.class));
            }

            // Registered on every start with a non-null intent, including starts whose folder
            // setup failed; onDestroy unregisters inside try/catch.
            IntentFilter filter = new IntentFilter();

            filter.addAction(this.getPackageName() + ".receiver.FileDownloadServiceStop");

            // Only broadcasters holding the permission from AppUtils.broadcastPermission can
            // trigger the stop.
            registerReceiver(this.stopReceiver, filter, AppUtils.broadcastPermission(this), null);
        }

        // START_NOT_STICKY stops the system from restarting the service after it is killed, so a
        // lost download is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Halts progress updates and the worker, then keeps the folder if the download finished or a
     * length-less download wrote bytes; otherwise the folder is deleted. It ends by clearing the
     * record preferences and sending code 0 to the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.progressTimer != null) {
            // Cancelled before the keep or delete decision, so no tick can post progress for a
            // folder that is about to be removed.
            this.progressTimer.cancel();

            this.progressTimer = null;
        }

        // The worker sees this between chunks and leaves its loop without setting
        // downloadComplete.
        this.cancelled = true;

        // Example: a stream with no Content-Length that wrote 5,000 bytes is kept even when it was
        // stopped early, while a sized download stopped partway is deleted.
        if (this.downloadComplete || (this.byteCounts[0] > 0 && this.byteCounts[1] < 0)) {
            if (!this.thumbnailCreated) {
                File thumbnailFile = new File(this.saveDir + "/thumb.jpg");

                if (!thumbnailFile.exists()) {
                    // A thumbnail is built from the downloaded file only when thumb.jpg does not
                    // already exist in the folder.
                    AppUtils.createThumbnail(this.outputFile.getAbsolutePath(), thumbnailFile.getAbsolutePath());
                }

                this.thumbnailCreated = true;
            }

            Toast.makeText(this, this.getString(R.string.download_ended), Toast.LENGTH_LONG).show();
        } else {
            StorageUtils.deleteDirectory(this.saveDir);
        }

        // prefs is null only when no start carried an intent, in which case there is nothing to
        // clear.
        if (this.prefs != null) {
            SharedPreferences.Editor editor = this.prefs.edit();

            editor.putString("RecordMediaPath", "");
            editor.putString("RecordMediaNo", "");
            editor.putString("RecordMediaUrl", "");
            editor.apply();
        }

        if (FileDownloadService.recordReceiver != null) {
            // Code 0 with a null bundle tells the receiver the service has ended.
            FileDownloadService.recordReceiver.send(0, null);
        }

        try {
            // Wrapped in try/catch because the receiver is not registered when every start had a
            // null intent.
            this.unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passing true removes the foreground notification as well.
        this.stopForeground(true);
    }

    /**
     * Handles the stop action sent by the notification tap or any permitted broadcaster.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, FileDownloadService.class));
        }
    };

    /**
     * Because the field is static, the next timer tick of a running download already reports to
     * the new receiver.
     */
    public static void setRecordReceiver(ResultReceiver resultReceiver) {
        FileDownloadService.recordReceiver = resultReceiver;
    }
}
