/*
 * Shows the catalog preference screen from an XML resource and keeps the summary of each listed
 * preference set to its current value. onCreate fills every summary once. After that, a
 * shared-preferences listener refreshes only the preference whose key changed. The listener is
 * registered in onCreate and removed in onDestroy. Each key is paired with the same default in
 * onCreate and in onSharedPreferenceChanged, so a changed default must be edited in both places.
 */
package com.cyvevo.opds;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.opds.manager.SettingsManager;

public class OpdsPreferenceActivity extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            // The background color is applied only when the content view is found.
            content.setBackgroundColor(getResources().getColor(R.color.opds_preference_bg));
        }
        if (Build.VERSION.SDK_INT >= 11) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        addPreferencesFromResource(R.xml.opds_preference);
        // This is the same store that onSharedPreferenceChanged is notified about.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        updateListPreferenceSummary("opds_pref_cover_load", "wifi_only");
        updateEditPreferenceSummary("opds_pref_download_directory",
                SettingsManager.PREF_DOWNLOAD_DIRECTORY_DEFAULT);
        updateListPreferenceSummary("opds_pref_book_after_download", "ask");
        updateListPreferenceSummary("opds_pref_archive_after_download", "ask");
        updateListPreferenceSummary("opds_pref_proxy_type", "direct");
        updateEditPreferenceSummary("opds_pref_proxy_address", "127.0.0.1:4444");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (android.R.id.home == item.getItemId()) {
            // Up acts exactly like the Back key.
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not named here are ignored, and their summaries stay unchanged.
        if ("opds_pref_cover_load".equals(key)) {
            updateListPreferenceSummary("opds_pref_cover_load", "wifi_only");
        } else if ("opds_pref_download_directory".equals(key)) {
            updateEditPreferenceSummary("opds_pref_download_directory",
                    SettingsManager.PREF_DOWNLOAD_DIRECTORY_DEFAULT);
        } else if ("opds_pref_book_after_download".equals(key)) {
            updateListPreferenceSummary("opds_pref_book_after_download", "ask");
        } else if ("opds_pref_archive_after_download".equals(key)) {
            updateListPreferenceSummary("opds_pref_archive_after_download", "ask");
        } else if ("opds_pref_proxy_type".equals(key)) {
            updateListPreferenceSummary("opds_pref_proxy_type", "direct");
        } else if ("opds_pref_proxy_address".equals(key)) {
            updateEditPreferenceSummary("opds_pref_proxy_address", "127.0.0.1:4444");
        }
    }

    private void updateEditPreferenceSummary(final String key, final String defValue) {
        // The summary shows the stored value, or the default when the key has never been saved.
        String tmp = mPrefs.getString(key, defValue);
        EditTextPreference editTextPref = (EditTextPreference) findPreference(key);
        editTextPref.setText(tmp);
        editTextPref.setSummary(tmp);
    }

    private void updateListPreferenceSummary(final String key, final String defValue) {
        String tmp = mPrefs.getString(key, defValue);
        if (tmp != null) {
            ListPreference listPref = (ListPreference) findPreference(key);
            if (listPref == null) {
                return;
            }
            // getEntry gives the label for the preference's current value. When it is null, the
            // label is looked up from tmp instead. For example, if nothing is stored, tmp is
            // "ask"; if entryValues[1] is "ask", the summary becomes entries[1]. If there is no
            // match, the summary is set to null.
            CharSequence summary = listPref.getEntry();
            if (summary == null) {
                int p = getEntryValueIndex(listPref, tmp);
                if (p >= 0) {
                    summary = listPref.getEntries()[p];
                } else {
                    summary = null;
                }
            }
            listPref.setSummary(summary);
        }
    }

    /**
     * Linear search that returns the first matching index, or -1. String.equals matches only an
     * entry value that is a String with the same characters.
     */
    private int getEntryValueIndex(ListPreference listPref, String search) {
        CharSequence[] entryValues = listPref.getEntryValues();
        for (int i = 0; i < entryValues.length; ++i) {
            if (search.equals(entryValues[i])) {
                return i;
            }
        }
        return -1;
    }
}
