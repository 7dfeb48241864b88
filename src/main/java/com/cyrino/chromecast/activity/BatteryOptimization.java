/*
 * An AppIntro activity shows five slides that explain battery optimization, then sends the user to
 * the system settings to exempt the app. The AppIntro base class drives slide paging and calls
 * onDonePressed when the last page's Done button is tapped; on Android M or later that either
 * closes the activity, if the exemption is already in place, or opens the battery optimization
 * settings screen. Whether the user granted the exemption is checked again in onResume on the way
 * back, and a dialog whose OK button finishes the activity is shown when it is in effect. If the
 * settings screen cannot be started, a similar dialog closes the activity instead.
 */
package com.cyrino.chromecast.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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

public class BatteryOptimization extends AppIntro
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window style is set and the action bar hidden before the slides are added, so the
		// pages use the whole screen without a bar above them.
		AppUtils.applyWindowStyle(true, getWindow());
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setElevation(0);
			actionBar.hide();
		}

		// Each slide takes title text, title typeface, description text, description typeface, an
		// image resource, a background color, then title and description colors; the slides appear
		// in the order they are added here.
		addSlide(AppIntroFragment.newInstance(getString(R.style.Base_V23_Theme_AppCompat_Light), "NORMAL", getString(R.style.Base_V23_Theme_AppCompat), "NORMAL", R.id.left, ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
		addSlide(AppIntroFragment.newInstance(getString(R.style.Base_V26_Theme_AppCompat_Light), "NORMAL", getString(R.style.Base_V26_Theme_AppCompat), "NORMAL", R.id.line1, ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
		addSlide(AppIntroFragment.newInstance(getString(R.style.Base_V28_Theme_AppCompat), "NORMAL", getString(R.style.Base_V26_Widget_AppCompat_Toolbar), "NORMAL", R.id.line1, ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
		addSlide(AppIntroFragment.newInstance(getString(R.style.Base_V7_Theme_AppCompat), "NORMAL", getString(R.style.Base_V28_Theme_AppCompat_Light), "NORMAL", R.id.line3, ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));
		addSlide(AppIntroFragment.newInstance(getString(R.style.Base_V7_Theme_AppCompat_Light), "NORMAL", getString(R.style.Base_V7_Theme_AppCompat_Dialog), "NORMAL", R.id.listMode, ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material), ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material)));

		// Override bar/separator color.
		setBarColor(ContextCompat.getColor(this, R.dimen.abc_edit_text_inset_top_material));
		// The separator uses the same color as the slide text, so it blends with the pages rather
		// than the bar.
		setSeparatorColor(ContextCompat.getColor(this, R.dimen.abc_list_item_padding_horizontal_material));

		// Hide Skip button.
		showSkipButton(false);
		// With Skip hidden, the progress button is the only way forward, so the user must reach
		// the last page and tap Done to trigger onDonePressed.
		setProgressButtonEnabled(true);
		setVibrate(true);
		setVibrateIntensity(30);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onResume runs both at first launch and when the user returns from the settings screen
		// opened in onDonePressed, so an exemption granted there is noticed here and the dialog's
		// button closes the activity.
		if(AppUtils.isIgnoringBatteryOptimizations(this))
		{
			DialogInterface.OnClickListener onNeutralButtonClick = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			};
			AppUtils.showAlertDialog(this, getString(R.style.Base_V21_Theme_AppCompat_Light_Dialog), getString(R.style.Base_V21_Theme_AppCompat_Light), getString(android.R.string.ok), onNeutralButtonClick, null, null);
		}
	}

	@Override
	public void onSkipPressed(Fragment currentFragment)
	{
		// Only delegates; the Skip button is hidden in onCreate, so this is not reached through
		// it.
		super.onSkipPressed(currentFragment);
	}

	@Override
	public void onDonePressed(Fragment currentFragment)
	{
		super.onDonePressed(currentFragment);
		// The battery optimization exemption exists from Android M (API 23) on; on older versions
		// nothing here finishes the activity when Done is pressed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			if(AppUtils.isIgnoringBatteryOptimizations(this))
			{
				this.finish();
			}

			else
			{
				try
				{
					Intent intent = new Intent();
					// This action opens the system list of apps rather than a prompt for this app,
					// and it returns no result, so the outcome is only seen when onResume runs
					// again.
					intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					startActivity(intent);
				}

				catch(Exception e)
				{
					// Reached when the settings screen cannot be started, for example when no
					// activity handles the action; the dialog's button then closes this activity.
					DialogInterface.OnClickListener onNeutralButtonClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					};
					AppUtils.showAlertDialog(this, getString(R.style.Base_V22_Theme_AppCompat), getString(R.style.Base_V21_ThemeOverlay_AppCompat_Dialog), getString(android.R.string.ok), onNeutralButtonClick, null, null);
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment)
	{
		// Only delegates to AppIntro; no per-slide logic runs here.
		super.onSlideChanged(oldFragment, newFragment);
	}
}
