/*
 * Finds out once whether the device's portrait and landscape orientations are reversed, then hands
 * off to StartActivity. Each pass through onCreate reads the display rotation for the orientation
 * requested on the previous pass, records a reverse flag in ReaderContext, and requests the
 * orientation still unchecked. The progress survives recreation through the saved bundle.
 * exitSetup persists the flags as "app" settings, restores the original requested orientation and
 * forwards the launch data.
 */
package com.cyvevo.bookviewer;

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
import com.cyvevo.bookviewer.lib.JniWrapper;

public class HiddenActivity extends Activity {
	/**
	 * checking_orientation is the orientation requested on the previous pass, or -1 when none is
	 * pending.
	 */
	int initial_orientation, checking_orientation;
	boolean  landscape_checked, portrait_checked;
	@SuppressLint("NewApi")
	private int getDisplayRotation() {
		// Display.getRotation exists only from API level 8, so earlier devices use the deprecated
		// getOrientation.
		boolean FROYO = Build.VERSION.SDK_INT >= 8;// Build.VERSION_CODES.FROYO;
		return !FROYO
		? getWindowManager().getDefaultDisplay().getOrientation()
		: getWindowManager().getDefaultDisplay().getRotation();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView();
		// Setup already ran in this process, so the check is skipped.
		if (ReaderContext.first_start_initialized) {
			ReaderContext.runStartActivity(this, Intent.ACTION_MAIN);
			finish();
			return;
		}

		int rotation = getDisplayRotation();
		
		// A non-null bundle means the activity was recreated mid-check, so the progress saved by
		// onSaveInstanceState is restored.
		if (savedInstanceState != null) {
			initial_orientation  = savedInstanceState.getInt("initial_orientation", -1);
			checking_orientation = savedInstanceState.getInt("checking_orientation", -1);
			landscape_checked = savedInstanceState.getBoolean("landscape_checked", false);
			portrait_checked = savedInstanceState.getBoolean("portrait_checked", false);
		} else {
			initial_orientation = getRequestedOrientation();
			checking_orientation = -1;
		}
		
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (landscape_checked && portrait_checked) {
			// both checked, exit
			exitSetup();
		} else {
			// On the first pass checking_orientation is -1 and neither case matches.
			switch(checking_orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				// Landscape at rotation 0 or 90 is normal; 180 or 270 means reversed landscape.
				if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
					ReaderContext.reverse_landscape_orientation = false;
				} else {
					ReaderContext.reverse_landscape_orientation = true;
				}
				landscape_checked = true;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				// Portrait at rotation 90 or 180 means reversed portrait; 0 or 270 is normal.
				if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180)) {
					ReaderContext.reverse_portrait_orientation = true;
				} else {
					ReaderContext.reverse_portrait_orientation = false;
				}
				portrait_checked = true;
				break;
			}
			if (portrait && !landscape_checked) {
				// need a landscape checking
				checking_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				setRequestedOrientation(checking_orientation);
			} else if (!portrait && !portrait_checked) {
				// need a portrait checking
				checking_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(checking_orientation);
			} else {
				checking_orientation = -1;
				exitSetup();
			}
		}
	}
	
	private void exitSetup() {
		// Set first so later launches in this process skip the check.
		ReaderContext.first_start_initialized = true;
		JniWrapper jdev = ReaderContext.getJniWrapper();

		jdev.setPropertyValue("app.gui.initialized", "true", false);
		jdev.setPropertyValue("app.gui.reverse_portrait", Boolean.toString(ReaderContext.reverse_portrait_orientation), false);
		jdev.setPropertyValue("app.gui.reverse_landscape", Boolean.toString(ReaderContext.reverse_landscape_orientation), false);
		jdev.saveSettings("app");
		setRequestedOrientation(initial_orientation);
		
		Intent intent = new Intent(GlobalUtils.getApplication(), StartActivity.class);
		// A data URI from the launch intent is forwarded as ACTION_VIEW, so opening a file still
		// works after setup.
		Uri intial_uri = getIntent().getData();
		if (intial_uri != null) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(intial_uri);
		} else {
			intent.setAction(Intent.ACTION_MAIN);
		}
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("initial_orientation", initial_orientation);
		outState.putInt("checking_orientation", checking_orientation);
		outState.putBoolean("landscape_checked", landscape_checked);
		outState.putBoolean("portrait_checked", portrait_checked);
	}
}
