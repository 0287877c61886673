/*
 * Measures the screen in both orientations on first run and stores the results as app properties.
 * Each pass requests landscape or portrait, the platform recreates the activity, and the next
 * onCreate records the width and reverse rotation for the orientation under test. Progress lives
 * in static fields and in the saved bundle. Once both orientations are done, exitSetup saves the
 * settings, restores the starting orientation and forwards to StartActivity.
 */
package com.cyvevo.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.cyvevo.books.GlobalUtils;

public class IntroductionActivity extends Activity {
	private static int initial_orientation;
	/**
	 * Orientation requested on the previous pass; -1 means none is under test, so the switch below
	 * matches no case.
	 */
	private static int checking_orientation;
	private static boolean landscape_checked = false;
	private static boolean portrait_checked = false;
	private static int landscape_screen_width;
	private static int portrait_screen_width;
	private static boolean reverse_landscape_orientation = false;
	private static boolean reverse_portrait_orientation = false;

	/**
	 * getRotation needs API level 8, hence the lint suppression; older releases use getOrientation
	 * instead.
	 */
	@SuppressLint("NewApi")
	private int getDisplayRotation() {
		final boolean FROYO = Build.VERSION.SDK_INT >= 8;
		return !FROYO ? getWindowManager().getDefaultDisplay().getOrientation() : getWindowManager().getDefaultDisplay().getRotation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView();
		// Setup is already done, so report success and close without measuring.
		final boolean gui_initialized = Boolean.valueOf(GlobalUtils.getAppPropertyValue("app.gui.initialized"));
		if (gui_initialized) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		int rotation = getDisplayRotation();
		// A bundle means the activity was recreated after setRequestedOrientation, so progress is
		// restored from it; a fresh start records the current requested orientation instead.
		if (savedInstanceState != null) {
			initial_orientation = savedInstanceState.getInt("initial_orientation", -1);
			checking_orientation = savedInstanceState.getInt("checking_orientation", -1);
			landscape_checked = savedInstanceState.getBoolean("landscape_checked", false);
			portrait_checked = savedInstanceState.getBoolean("portrait_checked", false);
			landscape_screen_width = savedInstanceState.getInt("landscape_screen_width", 0);
			portrait_screen_width = savedInstanceState.getInt("portrait_screen_width", 0);
		} else {
			initial_orientation = getRequestedOrientation();
			checking_orientation = -1;
		}
		boolean is_portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (landscape_checked && portrait_checked) {
			exitSetup();
		} else {
			// Landscape counts as reversed at rotation 180 or 270, and portrait at rotation 90 or
			// 180.
			switch (checking_orientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					reverse_landscape_orientation = rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90;
					landscape_screen_width = getResources().getDisplayMetrics().widthPixels;
					landscape_checked = true;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					reverse_portrait_orientation = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180;
					portrait_screen_width = getResources().getDisplayMetrics().widthPixels;
					portrait_checked = true;
					break;
			}
			// Requesting an unmeasured orientation recreates the activity. Starting in portrait:
			// pass one requests landscape; pass two records landscape and requests portrait; pass
			// three records portrait, finds landscape already checked and calls exitSetup.
			if (is_portrait && !landscape_checked) {
				setRequestedOrientation(checking_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (!is_portrait && !portrait_checked) {
				setRequestedOrientation(checking_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				checking_orientation = -1;
				exitSetup();
			}
		}
	}

	/**
	 * StartActivity then finds app.gui.initialized true along with the measured widths. A launch
	 * URI is forwarded with ACTION_VIEW; otherwise ACTION_MAIN is used.
	 */
	private void exitSetup() {
		setResult(RESULT_OK);
		GlobalUtils.setAppPropertyValue("app.gui.initialized", "true");
		GlobalUtils.setAppPropertyValue("app.gui.reverse_portrait", Boolean.toString(reverse_portrait_orientation));
		GlobalUtils.setAppPropertyValue("app.gui.reverse_landscape", Boolean.toString(reverse_landscape_orientation));
		android.util.Log.e("IntroductionActivity", "landscape_screen_width=" + landscape_screen_width);
		android.util.Log.e("IntroductionActivity", "portrait_screen_width=" + portrait_screen_width);
		GlobalUtils.setAppPropertyValue("app.gui.scr_width_landscape", Integer.toString(landscape_screen_width));
		GlobalUtils.setAppPropertyValue("app.gui.scr_width_portrait", Integer.toString(portrait_screen_width));
		GlobalUtils.saveAppSettings();
		setRequestedOrientation(initial_orientation);
		final Intent intent = new Intent(GlobalUtils.getApplication(), StartActivity.class);
		final Uri intial_uri = getIntent().getData();
		if (intial_uri != null) {
			intent.setAction(StartActivity.ACTION_VIEW);
			intent.setData(intial_uri);
		} else {
			intent.setAction(StartActivity.ACTION_MAIN);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * The reverse flags are not written here; they survive only in the static fields.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("initial_orientation", initial_orientation);
		outState.putInt("checking_orientation", checking_orientation);
		outState.putBoolean("landscape_checked", landscape_checked);
		outState.putBoolean("portrait_checked", portrait_checked);
		outState.putInt("landscape_screen_width", landscape_screen_width);
		outState.putInt("portrait_screen_width", portrait_screen_width);
	}
}
