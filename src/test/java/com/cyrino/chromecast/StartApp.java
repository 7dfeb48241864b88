/*
 * A single test drives the app through its start the way a user would. Each activity is built with
 * Robolectric, then a loop idles the main looper and handles at most one event per pass, in a
 * fixed order: a newly started activity of this app, a pending permission request, a new alert
 * dialog, then a visible NEXT or DONE button. The loop ends on a settled non-splash activity or at
 * its step limit, and the last activity's view tree is then printed and drawn to a PNG.
 */
package com.cyrino.chromecast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyrino.chromecast.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app from its launcher intent as Android would, following each activity it starts, accepting
 * its dialogs and granting the permissions it asks for as a user would, then prints the screen it arrives at and saves
 * it as target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(intent);
        Dialog answered = null;
        ShadowActivity.PermissionsRequest granted = null;
        // At most 400 passes; since only idle passes sleep 50 ms, a stalled start costs at most
        // about 20 seconds of sleeping.
        for (int step = 0; step < 400; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Activities of other packages are not opened; the current activity stays in place.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("-> " + next.getComponent().getShortClassName());
                activity = open(next);
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // getLastRequestedPermission can return the same request on later passes, so it is
            // compared by identity with the one already granted.
            if (request != null && request != granted) {
                granted = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                // The activity's own result callback is called with every result granted, as after
                // a user accepts.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Likewise the latest dialog is compared with the one already answered, and only a
            // showing AlertDialog gets its positive button clicked.
            if (dialog != null && dialog != answered && dialog.isShowing() && dialog instanceof AlertDialog) {
                answered = dialog;
                Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                System.out.println("dialog: " + text(dialog.getWindow().getDecorView()) + " -> " + ok.getText());
                ok.performClick();
                continue;
            }
            // Labels match exactly and by case, so a button reading "Next" or "Done" would not be
            // clicked.
            Button onward = findButton(activity.getWindow().getDecorView(), "NEXT", "DONE");
            if (onward != null && !activity.isFinishing()) {
                onward.performClick();
                continue;
            }
            // Splash is waited out; any other live activity ends the walk, but not before 20
            // passes, so later dialogs, requests and starts still get handled.
            if (!(activity instanceof Splash) && !activity.isFinishing() && step > 20) {
                break;
            }
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root, "");
        // Each side is raised to at least 1 because a bitmap cannot be created with a zero side,
        // as with a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static Activity open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name falls back to Splash instead of failing the test.
            return Splash.class;
        }
    }

    /**
     * Depth-first in child order: the first shown button whose text equals a label wins, and
     * hidden buttons are passed over.
     */
    private static Button findButton(View view, String... labels) {
        if (view instanceof Button && view.isShown()) {
            for (String label : labels) {
                if (label.contentEquals(((Button) view).getText())) {
                    return (Button) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), labels);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        // Button captions are left out, so the printed dialog text holds only the dialog's other
        // text.
        if (view instanceof TextView && !(view instanceof Button)) {
            sb.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString().trim();
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws for an id with no resource entry; such views print
            // without an id.
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                id = "";
            }
        }
        String label = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + label);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
