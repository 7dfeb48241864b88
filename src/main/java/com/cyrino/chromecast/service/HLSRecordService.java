/*
 * Records an HLS stream into local storage as a foreground Android service. onStartCommand reads
 * the stream URL, extra headers and user agent from the starting intent, creates a timestamped
 * folder holding an info.txt and preference entries, then starts one worker thread that polls the
 * playlist through fetchPlaylist at most once every two seconds. Segments not seen before go to
 * downloadSegment, which fetches each one, decrypts AES-128 data chunk by chunk when a key line
 * applies, and passes finished files in index order to appendToPlaylist, which rewrites the local
 * playlist. The worker, the progress timer and onDestroy share the index counters, the key cache
 * and the volatile stopped flag; onDestroy clears the preferences, closes the playlist with an end
 * tag and notifies the progress receiver.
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.HlsSegment;
import com.cyrino.chromecast.functions.CryptoUtils;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.StorageUtils;
import com.cyrino.chromecast.functions.HttpClient;
import com.cyrino.chromecast.functions.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service that cannot be bound; the work runs on the thread created in onStartCommand,
 * timer refreshes the notification, and stopReceiver lets the notification's tap action end the
 * recording.
 */
public class HLSRecordService extends Service {

    /**
     * Drives the once-a-second progress notification for ended playlists; onDestroy cancels it and
     * sets it to null, which is why the worker checks for null before scheduling.
     */
    private Timer timer = new Timer();
    /**
     * progress[0] counts segments handled so far and progress[1] is the total in an ended
     * playlist; the timer task turns them into a percentage, e.g. 3 of 12 shows 25.00.
     */
    private final int progress[] = new int[2];

    /**
     * Static so setProgressReceiver can set it outside an intent; it gets code 100 with the
     * playlist path after each playlist append and code 0 on destroy.
     */
    private static ResultReceiver progressReceiver;
    private String mediaName;
    /**
     * Starts as the intent's URL and is overwritten by fetchPlaylist with the URL after redirects
     * and with a chosen variant's URL, so later polls go straight to the media playlist.
     */
    private String mediaUrl;
    /**
     * JSON object text of extra request headers; each use parses it again and skips Range and
     * User-Agent, the user agent being taken from userAgent instead.
     */
    private String headers ;
    /**
     * These three tags are captured from the latest fetched playlist and written only into the
     * header of a newly created local playlist.
     */
    private String versionTag = null;
    private String sequenceTag = null;
    private String targetDurationTag = null;
    /**
     * Local playlist path, set in onStartCommand; the file itself is created by appendToPlaylist
     * on the first finished segment.
     */
    private File playlistFile;

    private String userAgent ;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of segment URIs already passed to downloadSegment; a key is added before the download,
     * so a failed segment is not tried again on a later poll.
     */
    private final List<String> downloadedUrls = new ArrayList<>();
    /**
     * Parallel to segments: entry n here is the index of the finished segment described by entry n
     * there.
     */
    private final List<Integer> segmentIndices = new ArrayList<>();
    /**
     * Indices whose download threw; the ordering loop in downloadSegment steps over them instead
     * of waiting for them.
     */
    private final List<Integer> failedIndices = new ArrayList<>();
    private final List<HlsSegment> segments = new ArrayList<>();
    private int failCount = 0;
    /**
     * Next index to append to the playlist; it and nextSegmentIndex start at 10000, matching the
     * media sequence fetchPlaylist writes into sequenceTag and the first file name media_10000.ts.
     */
    private int nextPlayIndex = 10000;
    /**
     * Next index to hand out to a new segment; it only grows, so each file name is unique within
     * one run.
     */
    private int nextSegmentIndex = 10000;
    /**
     * Volatile because onDestroy sets it on the main thread while the worker reads it between
     * segments and between reads of a segment.
     */
    private volatile boolean stopped = false;
    /**
     * Set after the first saved segment so thumbnail creation is attempted once per run.
     */
    private boolean thumbCreated = false;
    /**
     * Key cache: cachedKeyLine is the last #EXT-X-KEY line, and iv and keyData are the IV and
     * key that went with it.
     */
    private byte[] iv = null;
    private byte[] keyData = null;
    private String cachedKeyLine = null;
    /**
     * Set when fetchPlaylist sees #EXT-X-ENDLIST; it selects the whole-playlist branch and ends
     * the polling loop.
     */
    private boolean playlistEnded = false;

    /**
     * Folder of this recording; segment files and thumb.jpg are written under it.
     */
    private String mediaDirectory = "";
    private SharedPreferences preferences = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            preferences = getSharedPreferences("DB",Context.MODE_PRIVATE);
            // Seconds since the epoch; its text becomes the recording's folder name.
            Long timeStamp = System.currentTimeMillis() / 1000;

            String mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            // A receiver passed in the intent replaces any set earlier through
            // setProgressReceiver.
            progressReceiver = intent.getParcelableExtra("RecordReceiver");
            /*---------------- notify ----------------------------*/
            Toast.makeText(this, getString(R.string.recordingstartedmsg),Toast.LENGTH_LONG).show();

            // The notification's content intent broadcasts this action, and stopReceiver is
            // registered for the same action below, so tapping the notification stops the
            // recording.
            Intent stop = new Intent(getPackageName() + ".receiver.HLSRecordServiceStop");
            PendingIntent pending = PendingIntent.getBroadcast(this,0,stop,PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id must match the channel created below for Android O and later, where a
            // notification needs a channel.
            notificationBuilder = new NotificationCompat.Builder(this,"HLSRecordService")
                    .setTicker(getString(2131558768))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.recordingmsg))
                    .setSmallIcon(R.drawable.warehouse)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel("HLSRecordService","HLS Record Service",NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all while
            // recording.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 4 is reused by the timer task, so its updates replace this notification in place.
            startForeground(4,notification);
            // StorageUtils reports failure as the text "error", checked at each folder level; only
            // a failure of this base directory shows the error toast and stops the service.
            String appDirectory = StorageUtils.getStorageDirectory(HLSRecordService.this);

            if (!appDirectory.equals("error")) {

                String recordsDirectory = StorageUtils.getSubDirectory(appDirectory,"Records");

                if (!recordsDirectory.equals("error")) {

                    mediaDirectory = StorageUtils.getSubDirectory(recordsDirectory,timeStamp.toString());

                    if (!mediaDirectory.equals("error")) {

                        // Only a path here; appendToPlaylist creates the file when the first
                        // segment is ready.
                        playlistFile = new File(mediaDirectory + "/playlist.m3u8");

                        JSONObject jsonRecords = new JSONObject();
                        try {
                            String date = NetworkUtils.getCurrentDate();
                            jsonRecords.put("RecordNo",mediaNo);
                            jsonRecords.put("RecordName",mediaName);
                            jsonRecords.put("Description",getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge));
                            jsonRecords.put("RecordDate",date);

                            // Paths are stored relative to the app directory by removing its
                            // prefix, e.g. app directory "/x" and playlist
                            // "/x/Records/123/playlist.m3u8" give "/Records/123/playlist.m3u8".
                            jsonRecords.put("PlaylistFile",playlistFile.getAbsolutePath().replace(appDirectory,""));

                            String jsonFile = mediaDirectory + "/info.txt";
                            StorageUtils.writeToFile(jsonFile,jsonRecords.toString());

                            // These entries mark the recording in progress; onDestroy sets all
                            // three back to empty strings.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("RecordMediaPath", mediaDirectory.replace(appDirectory,""));
                            editor.putString("RecordMediaNo", mediaNo);
                            editor.putString("RecordMediaUrl", playlistFile.getAbsolutePath());
                            editor.apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // waitCount is reset to zero whenever a poll returns segments;
                                // lastStamp of 0 makes the first pass fetch at once.
                                int waitCount = 0;
                                long lastStamp = 0;
                                do {

                                    try {

                                        long currentStamp = System.currentTimeMillis();
                                        long diffStamp = currentStamp - lastStamp;
                                        // Paces polls: if under 2000 ms have passed since the last
                                        // fetch, sleep the rest and loop, e.g. a fetch at t=0
                                        // whose downloads end at t=500 sleeps 1500 ms; downloads
                                        // run inline, so a pass longer than two seconds fetches
                                        // again at once.
                                        if (diffStamp < 2000) {

                                            TimeUnit.MILLISECONDS.sleep(2000 - diffStamp);

                                        } else {

                                            lastStamp = currentStamp;
                                            // Null means the fetch found no segments and
                                            // fetchPlaylist has already asked the service to stop.
                                            List<HlsSegment> playSegments = fetchPlaylist();

                                            if (playSegments != null) {

                                                int segCount = playSegments.size();

                                                if (waitCount == 10) {

                                                    stopService(new Intent(HLSRecordService.this,TranscodeService.class));
                                                    return;
                                                }

                                                if (segCount == 0) {

                                                    waitCount ++;

                                                } else {

                                                    waitCount = 0;

                                                    // An ended playlist with nothing downloaded yet is
                                                    // taken whole, from its first segment, with a
                                                    // progress notification; a live stream that ends
                                                    // later, after downloads began, goes to the else
                                                    // branch.
                                                    if (playlistEnded && downloadedUrls.size() == 0) {

                                                        progress[0] = 0;
                                                        progress[1] = segCount;

                                                        if (timer != null) {

                                                            // First run after one second, then every second, on
                                                            // the timer's thread, reading progress values the
                                                            // worker writes.
                                                            timer.schedule(new TimerTask() {

                                                                @Override
                                                                public void run() {

                                                                    double percentageDouble = (double) (progress[0] * 100) / progress[1];

                                                                    notificationBuilder.setContentTitle(mediaName);
                                                                    notificationBuilder.setContentText(getString(R.string.recordingmsg) + " %" + new DecimalFormat("#0.00").format(percentageDouble) + " " + getString(R.string.completediedmsg));

                                                                    notification = notificationBuilder.build();
                                                                    notification.flags |= Notification.FLAG_NO_CLEAR;

                                                                    startForeground(4,notification);
                                                                }

                                                            },1000,1000);
                                                        }

                                                        // progress[0] advances for skipped duplicates too,
                                                        // so the percentage reaches 100 when the loop ends.
                                                        for (int i = 0; i < segCount; i++) {

                                                            if (stopped) {
                                                                break;
                                                            }

                                                            // Duplicates are detected by the key AppUtils
                                                            // derives from the segment URI, not by sequence
                                                            // number.
                                                            String hashUrl = AppUtils.toKey(playSegments.get(i).getUri());

                                                            if (!downloadedUrls.contains(hashUrl)) {

                                                                downloadedUrls.add(hashUrl);

                                                                // The index is taken before downloading, so indices
                                                                // follow playlist order whether or not the download
                                                                // succeeds.
                                                                int segmentIndex = nextSegmentIndex;
                                                                nextSegmentIndex ++;

                                                                String fileName = "media_" + segmentIndex + ".ts";
                                                                downloadSegment(segmentIndex,playSegments.get(i),fileName);
                                                            }

                                                            progress[0] = i + 1;
                                                        }

                                                        // Every segment has been handled; onDestroy then
                                                        // appends #EXT-X-ENDLIST to the local playlist.
                                                        stopService(new Intent(HLSRecordService.this,HLSRecordService.class));

                                                    } else {

                                                        // A live poll only takes the last five segments, so
                                                        // recording starts near the live edge, e.g. eight
                                                        // segments give indices 3 to 7; those recorded
                                                        // earlier are skipped through downloadedUrls.
                                                        int startIndex = 0;
                                                        if (segCount > 5) {
                                                            startIndex = segCount - 5;
                                                        }

                                                        for (int i = startIndex; i < segCount; i++) {

                                                            if (stopped) {
                                                                break;
                                                            }

                                                            String hashUrl = AppUtils.toKey(playSegments.get(i).getUri());

                                                            if (!downloadedUrls.contains(hashUrl)) {

                                                                downloadedUrls.add(hashUrl);

                                                                int segmentIndex = nextSegmentIndex;
                                                                nextSegmentIndex ++;

                                                                String fileName = "media_" + segmentIndex + ".ts";
                                                                downloadSegment(segmentIndex,playSegments.get(i),fileName);
                                                            }
                                                        }

                                                        // A live playlist that has ended ends the recording too.
                                                        if (playlistEnded) {
                                                            stopService(new Intent(HLSRecordService.this,HLSRecordService.class));
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        // An exception ends only this pass; the loop goes on to
                                        // the next poll unless the playlist ended or the service
                                        // stopped.
                                        e.printStackTrace();
                                    }

                                } while (!playlistEnded && !stopped);
                            }
                        });

                        thread.start();
                    }
                }

            } else {

                Toast.makeText(this, getString(R.string.errormsg),Toast.LENGTH_LONG).show();
                stopService(new Intent(HLSRecordService.this,HLSRecordService.class));
            }

            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName() + ".receiver.HLSRecordServiceStop");
            // Registered on every non-null start, even when folder creation failed; senders must
            // hold the permission AppUtils.broadcastPermission names, and a null scheduler runs
            // onReceive on the main thread.
            registerReceiver(stopReceiver, stopFilter, AppUtils.broadcastPermission(this), null);
        }

        return START_NOT_STICKY;
    }

    /**
     * Rewrites the whole file on each call: reads every line, writes them back, then adds the
     * #EXTINF line and the file name; a new file first gets the header with the captured tags. Any
     * exception stops the service.
     */
    private void appendToPlaylist(String extInfLine,String fileLine) {

        try {

            if (playlistFile.exists()) {

                List<String> lines = new ArrayList<>();

                FileReader fr = new FileReader(playlistFile);
                BufferedReader br = new BufferedReader(fr);
                String line;

                while ((line = br.readLine()) != null) {

                    lines.add(line);
                }

                br.close();
                fr.close();

                FileOutputStream fosw = new FileOutputStream(playlistFile);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fosw);

                int lineSize = lines.size();
                for (int k = 0; k < lineSize; k++) {

                    outputWriter.append(lines.get(k));
                    outputWriter.append("\n");
                }

                outputWriter.append(extInfLine);
                outputWriter.append("\n");
                outputWriter.append(fileLine);
                outputWriter.append("\n");
                outputWriter.flush();
                outputWriter.close();

                fosw.flush();
                fosw.close();

            } else {

                // If createNewFile returns false, nothing is written for this entry.
                if (playlistFile.createNewFile()) {

                    FileOutputStream fos = new FileOutputStream(playlistFile);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fos);

                    outputWriter.append("#EXTM3U\n");
                    if (versionTag != null && !versionTag.equals("")) {

                        outputWriter.append(versionTag);
                        outputWriter.append("\n");
                    }

                    outputWriter.append("#EXT-X-ALLOW-CACHE:NO\n");
                    // sequenceTag, when set, is the fixed value from fetchPlaylist, matching the
                    // first segment index 10000.
                    if (sequenceTag != null && !sequenceTag.equals("")) {

                        outputWriter.append(sequenceTag);
                        outputWriter.append("\n");
                    }

                    if (targetDurationTag != null && !targetDurationTag.equals("")) {

                        outputWriter.append(targetDurationTag);
                        outputWriter.append("\n");
                    }

                    // The discontinuity tag is written once, before the first entry of a newly
                    // created file.
                    outputWriter.append("#EXT-X-DISCONTINUITY");
                    outputWriter.append("\n");
                    outputWriter.append(extInfLine);
                    outputWriter.append("\n");
                    outputWriter.append(fileLine);
                    outputWriter.append("\n");
                    outputWriter.flush();
                    outputWriter.close();

                    fos.flush();
                    fos.close();
                }
            }

        } catch (Exception e) {

            stopService(new Intent(HLSRecordService.this,HLSRecordService.class));
        }
    }

    /**
     * Resolves the key and IV from the cache or a fresh key request, downloads the segment to
     * mediaDirectory, decrypts AES-128 data in whole 16-byte blocks, then records the segment and
     * appends every consecutive finished index to the playlist. An exception marks the index
     * failed; ten in a row stop the service, and a non-2xx reply stops it at once.
     */
    private void downloadSegment(int segmentIndex, HlsSegment hlsSegment,String mediaFileName) {

        boolean encrypted = false;
        byte[] keyBytes = null;
        byte[] ivBytes = null;
        HttpURLConnection connection = null;
        try {

            // Null when no #EXT-X-KEY came before this segment in the playlist.
            String keyTag = hlsSegment.getKeyLine();
            String extInfTag = hlsSegment.getExtInf();
            String mediaUrl = hlsSegment.getUri();

            Integer sequenceNumber = hlsSegment.getMediaSequence();

            if (keyTag != null) {

                // cachedKeyLine holds the whole #EXT-X-KEY line. A segment carrying the same line
                // reuses the key bytes from the earlier segment, and the key is not requested again.
                // Its IV is the line's IV=, else the segment's own media sequence number.
                if (cachedKeyLine != null && cachedKeyLine.equals(keyTag)) {

                    encrypted = true;
                    // Without IV= the IV is the media sequence number as a 128-bit big-endian
                    // value, e.g. sequence 5 formats as 31 zeros then "5", whose last byte is
                    // 0x05; with no number it is sixteen zero bytes.
                    ivBytes = keyTag.contains("IV=") ? iv : sequenceNumber != null ? CryptoUtils.hexToBytes(String.format("%032x", sequenceNumber)) : new byte[16];
                    keyBytes = keyData;

                } else {

                    // METHOD takes text up to a comma or quote; only values starting with AES-128
                    // mark the segment encrypted, so METHOD=NONE reaches the else branch and
                    // keyTag becomes null.
                    Pattern keyMethodPattern = Pattern.compile("METHOD=\"?([^,\"]*)\"?");
                    Matcher keyMethodMatcher = keyMethodPattern.matcher(keyTag);
                    if (keyMethodMatcher.find() && keyMethodMatcher.group(1).startsWith("AES-128")) {

                        encrypted = true;
                        Pattern keyUriPattern = Pattern.compile("URI=\"?([^\"]*)\"?");
                        Matcher keyUriMatcher = keyUriPattern.matcher(keyTag);

                        if (keyUriMatcher.find()) {

                            // a failed key download leaves the segment without key data
                            try {

                                // The key URI is resolved against the segment's URL; a result of
                                // "error" skips the request and leaves keyBytes null.
                                String resolved = NetworkUtils.resolveUrl(mediaUrl,keyUriMatcher.group(1));
                                if (!resolved.equals("error")) {

                                    HttpURLConnection keyConnection = (HttpURLConnection) new URL(resolved).openConnection();
                                    keyConnection.setInstanceFollowRedirects(true);
                                    keyConnection.setConnectTimeout(15000);
                                    keyConnection.setReadTimeout(15000);

                                    if (userAgent != null && !userAgent.equals("")) {

                                        keyConnection.setRequestProperty("User-Agent", userAgent);
                                    }

                                    // Headers go to the key server minus Range and User-Agent;
                                    // when the key is on a different host than the segment, Cookie
                                    // is dropped as well.
                                    if (new URL(mediaUrl).getHost().equals(new URL(resolved).getHost())) {

                                        if (headers != null && !headers.equals("")) {

                                            try {

                                                JSONObject jsonHeaders = new JSONObject(headers);

                                                for (int h = 0; h < jsonHeaders.length(); h++) {

                                                    if (!jsonHeaders.names().getString(h).toLowerCase(Locale.ENGLISH).equals("range") && !jsonHeaders.names().getString(h).toLowerCase(Locale.ENGLISH).equals("user-agent")) {

                                                        keyConnection.setRequestProperty(jsonHeaders.names().getString(h), jsonHeaders.get(jsonHeaders.names().getString(h)).toString());
                                                    }
                                                }

                                            } catch (JSONException e) {

                                                e.printStackTrace();
                                            }
                                        }

                                    } else {

                                        if (headers != null && !headers.equals("")) {

                                            try {

                                                JSONObject jsonHeaders = new JSONObject(headers);

                                                for (int h = 0; h < jsonHeaders.length(); h++) {

                                                    if (!jsonHeaders.names().getString(h).toLowerCase(Locale.ENGLISH).equals("cookie") && !jsonHeaders.names().getString(h).toLowerCase(Locale.ENGLISH).equals("range") && !jsonHeaders.names().getString(h).toLowerCase(Locale.ENGLISH).equals("user-agent")) {

                                                        keyConnection.setRequestProperty(jsonHeaders.names().getString(h), jsonHeaders.get(jsonHeaders.names().getString(h)).toString());
                                                    }
                                                }

                                            } catch (JSONException e) {

                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // The whole response body becomes the key bytes; its length is
                                    // not checked here.
                                    InputStream keyIn = keyConnection.getInputStream();

                                    byte[] buf = new byte[4096];
                                    ByteArrayOutputStream oStream = new ByteArrayOutputStream();

                                    for (int bytesRead = 0; (bytesRead = keyIn.read(buf)) != -1; ) {

                                        oStream.write(buf, 0, bytesRead);
                                    }

                                    keyBytes = oStream.toByteArray();
                                    keyIn.close();
                                    keyConnection.disconnect();
                                }

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        // An IV= value is hex with an optional 0x prefix removed before
                        // conversion, e.g. 0x00000000000000000000000000000001 gives sixteen bytes
                        // ending in 0x01.
                        Pattern ivPattern = Pattern.compile("IV=\"?([^,\"]*)\"?");
                        Matcher ivMatcher = ivPattern.matcher(keyTag);

                        if (ivMatcher.find()) {

                            ivBytes = CryptoUtils.hexToBytes(ivMatcher.group(1).replaceAll("^0x", ""));

                        } else {

                            if (sequenceNumber != null) {

                                // Pads the hex of the sequence number to 32 digits, e.g. 26
                                // becomes "1a" after 30 zeros, giving sixteen bytes ending in
                                // 0x1a.
                                String hexString = Integer.toHexString(sequenceNumber);
                                int remain = 32 - hexString.length();
                                StringBuilder remainStr = new StringBuilder(32);
                                for (int k = 0; k < remain; k++) {

                                    remainStr.append("0");
                                }

                                ivBytes = CryptoUtils.hexToBytes(remainStr.append(hexString).toString());

                            } else {

                                ivBytes = new byte[16];
                            }
                        }

                    } else {

                        // not AES-128: the segment is stored as it is
                        keyTag = null;
                    }

                    // The cache is replaced for every new key line, including a non-AES one, which
                    // leaves cachedKeyLine null. If the key request failed, keyData is cached as
                    // null.
                    cachedKeyLine = keyTag;
                    iv = ivBytes;
                    keyData = keyBytes;
                }
            }

            // The segment request gets the user agent and every extra header except Range and
            // User-Agent, whatever the host.
            URL url = new URL(mediaUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            if (userAgent != null && !userAgent.equals("")) {

                connection.setRequestProperty("User-Agent", userAgent);
            }

            if (headers != null && !headers.equals("")) {

                try {

                    JSONObject jsonHeaders = new JSONObject(headers);

                    for (int h = 0; h < jsonHeaders.length(); h++) {

                        if (!jsonHeaders.names().getString(h).toLowerCase(Locale.ENGLISH).equals("range") && !jsonHeaders.names().getString(h).toLowerCase(Locale.ENGLISH).equals("user-agent")) {

                            connection.setRequestProperty(jsonHeaders.names().getString(h), jsonHeaders.get(jsonHeaders.names().getString(h)).toString());
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            int responseCode = connection.getResponseCode();
            // Only 200 and 206 are accepted; any other code ends the whole recording, not just
            // this segment.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                // Content-Length decides which chunk has its padding removed; it stays -1 when
                // missing or not a number.
                String contentLengthStr = connection.getHeaderField("Content-Length");
                long contentLength = -1;
                if (contentLengthStr != null) {

                    try {

                        contentLength = Long.parseLong(contentLengthStr);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(new File(mediaDirectory + "/" + mediaFileName));

                int count;
                byte[] inData = new byte[4096];
                byte[] leftData = new byte[0];
                byte[] outData;

                long total = 0;
                // If stopped turns true mid-download, reading ends and the partial file is closed;
                // the playlist loop below then writes nothing.
                while ((count = input.read(inData)) != -1) {

                    if (stopped) {
                        break;
                    }

                    if (!encrypted) {
                        output.write(inData, 0, count);
                        output.flush();

                    } else {

                        // total counts encrypted bytes received so far, compared with
                        // Content-Length below.
                        total = total + count;
                        int leftDataLength = leftData.length;

                        // Leftover bytes from the previous read are joined to this read and only
                        // whole blocks are decrypted, e.g. 5 left plus 4096 read gives 4101, so
                        // 4096 bytes are decrypted and 5 are kept.
                        byte[] newData = new byte[leftDataLength + count];
                        System.arraycopy(leftData, 0, newData, 0, leftDataLength);
                        System.arraycopy(inData, 0, newData, leftDataLength, count);

                        int remainder = newData.length % 16;
                        byte[] wholeBlocks = Arrays.copyOfRange(newData, 0, newData.length - remainder);

                        if (remainder > 0) {

                            leftData = Arrays.copyOfRange(newData, newData.length - remainder, newData.length);

                        } else {

                            leftData = new byte[0];
                        }

                        // Fewer than 16 bytes means no whole block yet; they wait in leftData for
                        // the next read.
                        if (wholeBlocks.length >= 16) {

                            // Padding is stripped only on the chunk that brings the byte count up
                            // to Content-Length. When that header is missing, contentLength stays -1
                            // and every chunk is decrypted with NOPADDING.
                            if (contentLength == total) {

                                outData = CryptoUtils.decrypt(keyBytes, ivBytes, wholeBlocks, "AES/CBC/PKCS5PADDING");

                            } else {

                                outData = CryptoUtils.decrypt(keyBytes, ivBytes, wholeBlocks, "AES/CBC/NOPADDING");
                            }

                            if (outData != null) {

                                if (ivBytes != null) {

                                    // CBC chaining: the next chunk's IV is the last ciphertext
                                    // block of this chunk, so decrypting chunk by chunk gives the
                                    // same plaintext as one pass over the whole segment.
                                    ivBytes = Arrays.copyOfRange(wholeBlocks, wholeBlocks.length - 16, wholeBlocks.length);
                                }

                                output.write(outData, 0, outData.length);
                                output.flush();

                            } else {
                                // A null result from decrypt ends reading; the file keeps what was
                                // written before.
                                break;
                            }
                        }
                    }
                }

                output.flush();
                output.close();
                input.close();

                // The thumbnail comes from the first segment saved in this run and is made only
                // when thumb.jpg is not there yet.
                if (!thumbCreated) {

                    File mediaThumb = new File(mediaDirectory + "/thumb.jpg");
                    if (!mediaThumb.exists()) {

                        AppUtils.createThumbnail(mediaDirectory + "/" + mediaFileName, mediaThumb.getAbsolutePath());
                    }

                    thumbCreated = true;
                }

                segmentIndices.add(segmentIndex);
                // The stored segment uses the local file name as its URI, so playlist entries are
                // file names relative to the playlist.
                segments.add(new HlsSegment(keyTag, extInfTag, mediaFileName,sequenceNumber));

                // Appends from nextPlayIndex while each index is finished, skips failed ones, and
                // halts at the first index still unfinished or not yet assigned, e.g. with 10000
                // to 10002 assigned, 10001 finishing alone appends nothing; once 10000 finishes
                // both are appended and nextPlayIndex becomes 10002.
                int playIndex = nextPlayIndex;
                while (true) {

                    if (playIndex < nextSegmentIndex) {

                        if (segmentIndices.contains(playIndex)) {

                            int index = segmentIndices.indexOf(playIndex);

                            // When stopped, the index still advances but no entry is written or
                            // reported.
                            if (!stopped) {

                                appendToPlaylist(segments.get(index).getExtInf(),segments.get(index).getUri());
                                if (progressReceiver != null) {

                                    Bundle resultData = new Bundle();
                                    resultData.putString("PlaylistFile",playlistFile.getAbsolutePath());
                                    progressReceiver.send(100, resultData);
                                }
                            }

                            nextPlayIndex = playIndex + 1;
                            playIndex++;

                        } else {

                            if (failedIndices.contains(playIndex)) {

                                nextPlayIndex = playIndex + 1;
                                playIndex++;

                            } else {
                                break;
                            }
                        }

                    } else {
                        break;
                    }
                }

                // A success resets the run of consecutive failures counted in the catch block.
                failCount = 0;
                if (connection != null) {
                    connection.disconnect();
                }

            } else {

                if (connection != null) {
                    connection.disconnect();
                }

                // Any status other than 200 or 206 stops the whole service.
                stopService(new Intent(HLSRecordService.this,HLSRecordService.class));
            }

        } catch (Exception e) {

            // The index is marked failed so the ordering loop can step past it; the tenth
            // consecutive failure stops the service.
            failCount = failCount + 1;
            failedIndices.add(segmentIndex);
            e.printStackTrace();

            if (failCount >= 10) {
                stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
            }

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only http and https URLs are fetched; for others the text stays empty, no segments are
     * found, and the service is asked to stop. Tags go into fields, each #EXTINF plus URI becomes
     * a segment with its key line and sequence number, and a master playlist is followed into its
     * first variant by recursion.
     */
    private List<HlsSegment> fetchPlaylist() {

        List<HlsSegment> media = new ArrayList<>();
        String data = "";

        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {

            HttpClient httpClient = new HttpClient();
            // HttpClient opens the request with the extra headers and user agent; null leaves the
            // text empty.
            HttpURLConnection con = httpClient.openConnection(mediaUrl,null,headers,userAgent);

            if (con != null) {

                try {

                    // Rebuilds the URL the connection ended at, after redirects, from protocol,
                    // host, port, path and query, and keeps it as mediaUrl, so relative URIs
                    // resolve against it and later polls skip the redirect.
                    URL netUrl = con.getURL();
                    String finalUrl = netUrl.getProtocol() + "://" + netUrl.getHost();
                    if (netUrl.getPort() != -1) {
                        finalUrl = finalUrl + ":" + netUrl.getPort();
                    }
                    finalUrl = finalUrl + netUrl.getPath();
                    if (netUrl.getQuery() != null) {
                        finalUrl = finalUrl + "?" + netUrl.getQuery();
                    }

                    mediaUrl = finalUrl;

                    InputStream input = con.getInputStream();
                    data = new HttpClient().readStream(input);
                    input.close();
                    con.disconnect();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

        int sequence;
        // The first segment gets the media sequence, or 0 when absent, and each later one the next
        // number, e.g. MEDIA-SEQUENCE:120 with three segments gives 120, 121 and 122;
        // downloadSegment derives IVs from them.
        Pattern sequencePattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
        Matcher sequenceMatcher = sequencePattern.matcher(data);
        if (sequenceMatcher.find()) {

            sequence = Integer.parseInt(sequenceMatcher.group(1));

        } else {

            sequence = 0;
        }

        String keyLine = null;
        String extInfLine = null;
        String streamInfLine = null;
        String[] lines = data.split("\n");

        for (String line : lines) {

            line = line.trim();

            if (line.startsWith("#EXT-X-VERSION:")) {

                versionTag = line;

            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {

                // The local playlist is always numbered from 10000, whatever number the source
                // uses.
                sequenceTag = "#EXT-X-MEDIA-SEQUENCE:10000";

            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {

                targetDurationTag = line;

            } else if (line.startsWith("#EXT-X-KEY:")) {

                // A key line applies to every following segment until the next key line.
                keyLine = line;

            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {

                streamInfLine = line;

            } else if (line.startsWith("#EXTINF:")) {

                extInfLine = line;

            } else if (!line.startsWith("#")) {

                // In a master playlist the first URI after a #EXT-X-STREAM-INF line is taken as
                // the variant; mediaUrl switches to it for good and parsing starts over there.
                if (streamInfLine != null && !streamInfLine.equals("")) {

                    String resolved = NetworkUtils.resolveUrl(mediaUrl, line);
                    if (!resolved.equals("error")) {

                        mediaUrl = resolved;
                        return fetchPlaylist();
                    }

                } else {

                    // Only a URI after an #EXTINF becomes a segment; extInfLine is set to "" after
                    // use, so a URI without its own #EXTINF is ignored.
                    if (extInfLine != null && !extInfLine.equals("")) {

                        String resolved = NetworkUtils.resolveUrl(mediaUrl, line);
                        if (!resolved.equals("error")) {

                            HlsSegment segment = new HlsSegment(keyLine, extInfLine, resolved, sequence);
                            media.add(segment);
                            sequence = sequence + 1;
                            extInfLine = "";
                        }
                    }
                }

            } else if (line.startsWith("#EXT-X-ENDLIST")) {

                playlistEnded = true;
            }
        }

        if (media.size() > 0) {

            return media;
        }

        // No segments, from a failed fetch or an empty list, asks the service to stop and returns
        // null.
        stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
        return null;
    }

    /**
     * Receives the notification's stop broadcast, registered in onStartCommand and unregistered in
     * onDestroy.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            context.stopService(new Intent(context, HLSRecordService.class));
        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        stopped = true;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("RecordMediaPath","");
            editor.putString("RecordMediaNo","");
            editor.putString("RecordMediaUrl","");
            editor.apply();
        }

        if (progressReceiver != null) {
            progressReceiver.send(0, null);
        }

        // The playlist file exists only once a segment has been appended, so a recording with no
        // segments gets no end tag or toast.
        if (playlistFile != null && playlistFile.exists()) {
            StorageUtils.appendText(playlistFile.getAbsolutePath(),"#EXT-X-ENDLIST");
            Toast.makeText(this, getString(R.string.recordstoppedmsg), Toast.LENGTH_SHORT).show();
        }

        try {
            // Wrapped in try because the receiver is not registered when the service got only a
            // null intent.
            unregisterReceiver(stopReceiver);

        } catch (Exception e) {

            e.printStackTrace();
        }
        stopForeground(true);
    }

    /**
     * Sets the static receiver for later updates; an intent extra given at start replaces it.
     */
    public static void setProgressReceiver(ResultReceiver receiver) {

        HLSRecordService.progressReceiver = receiver;
    }
}
