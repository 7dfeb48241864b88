/*
 * Shows a bar for media running in BackgroundPlayer, with a button that stops that service. While
 * the fragment is resumed, it listens for "<package>.receiver.backgroundPlayerStatus" broadcasts
 * to update the bar. On each resume it also reads BackgroundPlayer's static mediaName and
 * fullTitle directly, which covers broadcasts missed while paused.
 */
package com.cyrino.chromecast.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.playertype.BackgroundPlayer;

public class BackgroundControllerFragment extends Fragment {
    private TextView mediaName;
    private TextView description;
    private RelativeLayout backgroundControllerRelativeLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_background_controller, container, false);
        backgroundControllerRelativeLayout = view.findViewById(R.id.backgroundControllerRelativeLayout);

        //----- Cancel Button
        ImageButton cancelButton = view.findViewById(R.id.playButton);
        // The button looked up under the playButton id acts as cancel: it stops BackgroundPlayer
        // and hides the bar at once, without waiting for a "stopped" broadcast.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context != null) {
                    context.stopService(new Intent(getContext(), BackgroundPlayer.class));
                }
                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            }
        });

        //----- mediaName
        mediaName = view.findViewById(R.id.mediaName);
        description = view.findViewById(R.id.description);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(context.getPackageName() + ".receiver.backgroundPlayerStatus");
            // Only senders holding the permission returned by AppUtils.broadcastPermission reach
            // this receiver. Registering before updateUI leaves no gap in which a status change
            // could be missed.
            context.registerReceiver(backgroundControllerBroadcastReceiver, filter, AppUtils.broadcastPermission(context), null);
            updateUI(context);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as when onResume had no context; the exception is printed and ignored.
            try {
                context.unregisterReceiver(backgroundControllerBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    BroadcastReceiver backgroundControllerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every status except "stopped" shows the bar. The Status extra must be present,
            // because a missing one makes getStringExtra return null and this call throw.
            if (!intent.getStringExtra("Status").equals("stopped")) {
                backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            }
            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("FullTitle"));
        }
    };

    private void updateUI(Context context) {
        // The running-service check alone decides visibility; the static fields are read only when
        // BackgroundPlayer is running.
        if (AppUtils.isServiceRunning(context, BackgroundPlayer.class)) {
            mediaName.setText(BackgroundPlayer.mediaName);
            description.setText(BackgroundPlayer.fullTitle);
            backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundControllerRelativeLayout.setVisibility(View.GONE);
        }
    }
}
