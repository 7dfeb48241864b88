package com.cyrino.chromecast.functions;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Host blocklist shared by all instances through a static list, filled once from the asset
 * adBlockList.txt.
 */
public class AdBlockFilter {
    private static volatile List<String> blockedHosts = new ArrayList<>();
    private static final Locale locale = Locale.getDefault();

    public boolean isBlocked(String url) {
        boolean isInList = false;
        try {
            String hostname = extractHost(url);
            // binarySearch gives correct answers only on a sorted list; the loader publishes the
            // list only once it is whole and sorted. URLs that fail to parse are reported as not
            // blocked.
            if (Collections.binarySearch(blockedHosts, hostname.toLowerCase(locale)) >= 0) {
                isInList = true;
            }
        } catch (MalformedURLException ignored) {
        }
        return isInList;
    }
    private static String extractHost(String pageUrl)
            throws MalformedURLException {
        URL url = new URL(pageUrl);
        String extractedHost = url.getHost();
        if (extractedHost.startsWith("www.")) {
            extractedHost = extractedHost.substring(4);
        }
        return extractedHost;
    }
    private static void loadBlockList(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("adBlockList.txt")))) {
                    List<String> hosts = new ArrayList<>();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        hosts.add(line.toLowerCase(locale));
                    }
                    Collections.sort(hosts);
                    blockedHosts = hosts;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public AdBlockFilter(Context context) {
        // Loads only while the list is empty, so later instances reuse the first load; a load
        // started meanwhile publishes the same list.
        if(blockedHosts.isEmpty()) {
            loadBlockList(context);
        }
    }
}
