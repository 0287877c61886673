/*
 * Fills a preference fragment either from a named XML resource or, failing that, from the reader
 * property tree under a root key. The activity supplies the resource lookup, builds the tree and
 * removes invalid properties. The title from the arguments is applied to the action bar when the
 * fragment starts.
 */
package com.cyvevo.preference;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.cyvevo.bookviewer.OptionsActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReaderPrefFragment extends PreferenceFragment
{
	private String key;
	private boolean book_tags;
	private CharSequence title;
	
	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		((OptionsActivity)getActivity()).setReaderPrefFragment(this);
		initPreferences();
	}

	/**
	 * Public and begins by clearing the screen, so it can be run again to rebuild the list. The
	 * special key "doc.tag" fills from "doc" with book tags on. A missing root key returns early,
	 * leaving an empty screen and no title.
	 */
	public void initPreferences()
	{
		setPreferenceScreen(null);
		OptionsActivity opt_act = (OptionsActivity)getActivity();
		
		Bundle arguments = getArguments();
		String settings = getArguments().getString("settings");
		int resId = opt_act.getPreferenceResourceByName(settings);
		if (resId != 0)
			addPreferencesFromResource(resId);
		else
		{
			key = arguments.getString("root_key");
			if (key == null || key.length() == 0)
				return;
			if (key.equals("doc.tag"))
			{
				key = "doc";
				book_tags = true;
			}
	
			PreferenceScreen pscrn = getPreferenceManager().createPreferenceScreen(opt_act);
			setPreferenceScreen(pscrn);
			opt_act.fillPreferencies(getPreferenceManager(), pscrn, key, book_tags);
		}
		
		title = arguments.getCharSequence("title");
		
		// Runs for both the XML and the generated screen.
		opt_act.removeInvalidProps(getPreferenceScreen());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// An empty or missing title leaves the action bar title unchanged.
		if (title != null && title.length() > 0)
		{
			ActionBar abar = ((OptionsActivity)getActivity()).getSupportActionBar();
			if (abar != null)
				abar.setTitle(title);
		}
	}
}
