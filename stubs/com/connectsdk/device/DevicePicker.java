// Stand-in for Connect SDK's DevicePicker: a dialog listing the devices that discovery found.
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

public class DevicePicker {
    private final Activity activity;
    private final DiscoveryManager manager;
    private AlertDialog dialog;
    private ConnectableDevice pickedDevice;

    public DevicePicker(Activity activity) {
        this.activity = activity;
        manager = DiscoveryManager.getInstance();
    }

    /** The list is filled from the devices found so far each time the dialog is shown; a pick closes it. */
    public AlertDialog getPickerDialog(String title, final AdapterView.OnItemClickListener listener) {
        final ArrayAdapter<ConnectableDevice> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(list).create();
        dialog.setOnShowListener(d -> {
            adapter.clear();
            if (manager != null) {
                adapter.addAll(manager.getAllDevices().values());
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            listener.onItemClick(parent, view, position, id);
        });
        return dialog;
    }

    public void pickDevice(ConnectableDevice device) {
        pickedDevice = device;
    }

    /** Closes the picker and drops the connection of the picked device. */
    public void cancelPicker() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (pickedDevice != null) {
            pickedDevice.disconnect();
            pickedDevice = null;
        }
    }
}
