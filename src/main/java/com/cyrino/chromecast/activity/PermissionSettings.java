/*
 * Runs a five-slide intro through the AppIntro library, with the toolbar hidden and no skip
 * button, and asks for storage and phone-state permissions along the way. When the user taps done,
 * it checks only the two storage permissions. If both are granted it starts Splash and closes.
 * Otherwise it shows a dialog that either opens this app's system settings page or closes the
 * screen.
 */
package com.cyrino.chromecast.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;

public class PermissionSettings extends AppIntro {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The superclass call must come first so AppIntro can set up its layout before slides are
        // added.
        super.onCreate(savedInstanceState);

        // Set immersive mode
        AppUtils.applyWindowStyle(true, getWindow());

        // Hide toolbar
        ActionBar toolbar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the toolbar is
        // hidden only when one exists.
        if (toolbar != null) {
            toolbar.setElevation(0);
            toolbar.hide();
        }

        // Load permission settings slides
        addSlide(AppIntroFragment.newInstance(
                getString(R.style.Widget_AppCompat_RatingBar),
                "NORMAL",
                getString(R.style.Widget_AppCompat_ProgressBar_Horizontal),
                "NORMAL",
                R.drawable.ic_contact,
                ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
        // The second to fifth slides use the same three colors as the first slide and differ only
        // in their texts and image.
        addSlide(AppIntroFragment.newInstance(
                getString(R.style.Widget_AppCompat_ListView_Menu),
                "NORMAL",
                getString(R.style.Widget_AppCompat_Light_Spinner_DropDown_ActionBar),
                "NORMAL",
                R.id.line1,
                ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.style.Widget_AppCompat_PopupMenu),
                "NORMAL",
                getString(R.style.Widget_AppCompat_ListMenuView),
                "NORMAL",
                R.id.line1,
                ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.style.Widget_AppCompat_PopupMenu_Overflow),
                "NORMAL",
                getString(R.style.Widget_AppCompat_ListPopupWindow),
                "NORMAL",
                R.id.line1,
                ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.style.Widget_AppCompat_PopupWindow),
                "NORMAL",
                getString(R.style.Widget_AppCompat_ListView),
                "NORMAL",
                R.id.line1,
                ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material),
                ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));

        // Set bar colors
        setBarColor(ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material));
        setSeparatorColor(ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material));

        // Final show / hide some views
        showSkipButton(false);
        // With skip hidden and the progress button enabled, done is the only way forward, so
        // onDonePressed always performs the permission check.
        setProgressButtonEnabled(true);

        // Enable vibration
        setVibrate(true);
        setVibrateIntensity(30);

        String contentsPermission[] = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // The second argument is the slide number at which AppIntro requests these storage
        // permissions.
        askForPermissions(contentsPermission, 3);
        String phonePermission[] = new String[]{
            Manifest.permission.READ_PHONE_STATE
        };
        // Phone state is requested at slide 4, but onDonePressed does not check it, so declining
        // it does not block the user from reaching Splash.
        askForPermissions(phonePermission, 4);
    }

    @Override
    public void onResume() {
        // Only calls the superclass; it adds no behaviour of its own.
        super.onResume();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The superclass runs first, and then access is checked again, because the user may have
        // denied the earlier requests.
        super.onDonePressed(currentFragment);

        // Validate permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
             ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permissions were not granted: offer to open the app settings
            DialogInterface.OnClickListener goSettings = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        // Opens the system details page for this package, where the user can grant
                        // the missing permissions by hand.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS open the settings page in
                        // its own task that is not kept in history or in recents.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // The try catches the failure when no activity can handle the intent, for
                        // example ActivityNotFoundException.
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            DialogInterface.OnClickListener closeApp = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finishes only this activity; other screens of the app are not closed here.
                    finish();
                }
            };
            // OK runs goSettings and cancel runs closeApp. Either way the user must tap done again
            // after returning to this screen before Splash can start.
            AppUtils.showAlertDialog(this, getString(R.style.Widget_AppCompat_ProgressBar), getString(R.style.Widget_AppCompat_ListView_DropDown), getString(android.R.string.ok), goSettings, getString(android.R.string.cancel), closeApp);

        } else {
            // Storage permissions granted
            startActivity(new Intent(PermissionSettings.this, Splash.class));
            // Finishing here means pressing back in Splash does not return to the intro slides.
            finish();
        }
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
