package com.cyrino.chromecast.functions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands a media URL with its request headers and user agent to an installed MX Player.
 */
public class MxPlayerLauncher {

    private static final String[] PACKAGES = {"com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad"};

    // headers is a JSON object such as {"Cookie":"a=1"}, or "" / null.
    public static void launch(Context context, String mediaUrl, String headers, String userAgent) {
        List<String> pairs = new ArrayList<>();
        if (userAgent != null && !userAgent.equals("")) {
            pairs.add("User-Agent");
            pairs.add(userAgent);
        }
        if (headers != null && !headers.equals("")) {
            try {
                JSONObject json = new JSONObject(headers);
                for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                    String name = names.next();
                    if (!name.equalsIgnoreCase("User-Agent") || userAgent == null || userAgent.equals("")) {
                        pairs.add(name);
                        pairs.add(json.get(name).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(mediaUrl), "video/*");
        if (!pairs.isEmpty()) {
            // MX Player reads "headers" as name, value, name, value, ...
            intent.putExtra("headers", pairs.toArray(new String[0]));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        for (String pkg : PACKAGES) {
            try {
                intent.setPackage(pkg);
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // not installed: try the next edition
            }
        }
    }
}
