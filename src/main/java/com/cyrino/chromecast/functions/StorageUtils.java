/*
 * File and folder helpers for the app's storage. getStorageDirectory picks the internal or
 * external app folder from a stored flag, and getSubDirectory builds on its result; both pass on
 * "error", so a failed lookup carries through the chain without throwing. The read, write and
 * delete helpers catch their own exceptions and report failure as "", false or "error". pickFile
 * builds a list dialog whose state (the current folder and the list of entries) is shared by a
 * refill step and the click handler, and it reports the result through a Handler.Callback message.
 */
package com.cyrino.chromecast.functions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's storage folder and file helpers. Folder lookups answer "error" on failure.
 */
public class StorageUtils {

    // Internal files folder, or the app's folder on external storage when "UseExternalStorage" is set.
    public static String getStorageDirectory(Context context) {
        try {
            // The flag is read from the private "DB" preferences.
            boolean external = context.getSharedPreferences("DB", Context.MODE_PRIVATE).getBoolean("UseExternalStorage", false);
            File dir = external ? context.getExternalFilesDir(null) : context.getFilesDir();
            // An existing folder is used as is; otherwise it is created, and a failed create, or a
            // null external folder when external storage is unavailable, gives "error".
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                return "error";
            }
            return dir.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    // parent/name, created when missing, without a trailing slash.
    public static String getSubDirectory(String parent, String name) {
        // Lets the "error" from getStorageDirectory pass through unchanged.
        if (parent == null || parent.equals("error")) {
            return "error";
        }
        File dir = new File(parent, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "error";
        }
        return dir.getAbsolutePath();
    }

    // The whole file as UTF-8 text, or "" when it cannot be read.
    public static String readFile(String path) {
        // Reads the whole file into memory; try-with-resources closes the stream on every path.
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes that are not valid UTF-8 are replaced, not rejected.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean writeToFile(String path, String text) {
        // Replaces any earlier content.
        return write(path, text, false);
    }

    // Adds text as one more line.
    public static boolean appendText(String path, String text) {
        return write(path, text + "\n", true);
    }

    private static boolean write(String path, String text, boolean append) {
        // The file is created when missing, but its folder must already exist, or false is
        // returned.
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    // Deletes a folder with everything in it.
    public static boolean deleteDirectory(String path) {
        if (path == null || path.equals("error")) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // Children are deleted first because File.delete fails on a folder that is not empty;
        // their results are ignored, so the return value reflects only the top entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * 1536 gives "1.50 KB"; the unit stops at TB, so 1024^5 bytes gives "1024.00 TB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    /**
     * A file chooser that starts in startDir and lists folders and the files ending in one of the
     * "|"-separated extensions. The callback gets the chosen file's absolute path as "filePath"
     * (null when cancelled).
     */
    public static void pickFile(Activity activity, String startDir, String extensions, final Handler.Callback callback) {
        // Names are lower-cased before the test too, so matching ignores case; it is a plain
        // suffix test.
        final String[] filter = extensions.toLowerCase(Locale.ENGLISH).split("\\|");
        // A one-element array, so the anonymous classes below can change the folder they all
        // share.
        final File[] current = {new File(startDir)};
        // files holds the entry shown at the same position in adapter, which lets a click map its
        // position back to a File.
        final List<File> files = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        // The dialog is built before fill so that fill can set its title to the folder shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(current[0].getAbsolutePath())
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        sendPath(callback, null);
                    }
                })
                .create();
        final Runnable fill = new Runnable() {
            public void run() {
                files.clear();
                adapter.clear();
                // ".." comes first when there is a parent, so it takes position 0; at the
                // filesystem root it is left out.
                File parent = current[0].getParentFile();
                if (parent != null) {
                    files.add(parent);
                    adapter.add("..");
                }
                // listFiles gives null for a folder that cannot be read, which leaves only "..".
                File[] list = current[0].listFiles();
                if (list != null) {
                    Arrays.sort(list);
                    for (File file : list) {
                        if (file.isDirectory()) {
                            files.add(file);
                            adapter.add(file.getName() + "/");
                        }
                    }
                    // Folders are listed before files, and each group is in sorted order.
                    for (File file : list) {
                        if (file.isFile()) {
                            for (String ext : filter) {
                                if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(ext)) {
                                    files.add(file);
                                    adapter.add(file.getName());
                                    // Stops at the first extension that matches, so a file is
                                    // listed only once.
                                    break;
                                }
                            }
                        }
                    }
                }
                dialog.setTitle(current[0].getAbsolutePath());
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                File file = files.get(position);
                // A folder opens in the same dialog; a file ends the choice.
                if (file.isDirectory()) {
                    current[0] = file;
                    fill.run();
                } else {
                    // The dialog is closed before the callback runs.
                    dialog.dismiss();
                    sendPath(callback, file.getAbsolutePath());
                }
            }
        });
        // Fills the list before the dialog is shown.
        fill.run();
        dialog.show();
    }

    private static void sendPath(Handler.Callback callback, String path) {
        // Message.obtain takes a message from the shared pool; callback must not be null.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("filePath", path);
        message.setData(data);
        callback.handleMessage(message);
    }
}
