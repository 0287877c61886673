/*
 * Reads app settings from the default shared preferences, filling in a default for each key that
 * has no stored value. The change listener is registered in the constructor and kept so release
 * can unregister the same instance. release also drops the preferences, so no getter may be called
 * after it.
 */
package com.cyvevo.opds.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class SettingsManager {
	private SharedPreferences.OnSharedPreferenceChangeListener mListener;
	private SharedPreferences mPrefs;

	public static final String PREF_COVER_LOAD_NONE = "none";
	public static final String PREF_COVER_LOAD_WIFI_ONLY = "wifi_only";
	public static final String PREF_COVER_LOAD_ALL = "all";

	/**
	 * Archive and book settings both use "ask" as a value, but under different keys, so they never
	 * clash.
	 */
	public static final String PREF_ARCHIVE_AFTER_DOWNLOAD_UNPACK = "unpack";
    public static final String PREF_ARCHIVE_AFTER_DOWNLOAD_ASK = "ask";

	public static final String PREF_BOOK_AFTER_DOWNLOAD_OPEN = "open";
    public static final String PREF_BOOK_AFTER_DOWNLOAD_ASK = "ask";

	public static final String PREF_COVER_LOAD_DEFAULT = PREF_COVER_LOAD_WIFI_ONLY;
	public static final String PREF_ARCHIVE_AFTER_DOWNLOAD_DEFAULT = PREF_ARCHIVE_AFTER_DOWNLOAD_ASK;
    public static final String PREF_BOOK_AFTER_DOWNLOAD_DEFAULT = PREF_BOOK_AFTER_DOWNLOAD_ASK;

	public static final boolean PREF_ARCHIVE_DELETE_DEFAULT = false;

	/**
	 * Preference keys; each getter pairs one key with its default constant.
	 */
	public static final String PREF_COVER_LOAD = "opds_pref_cover_load";
	public static final String PREF_ARCHIVE_AFTER_DOWNLOAD = "opds_pref_archive_after_download";
	public static final String PREF_ARCHIVE_DELETE = "opds_pref_archive_delete";
	public static final String PREF_DOWNLOAD_DIRECTORY = "opds_pref_download_directory";
	public static final String PREF_PROXY_TYPE = "opds_pref_proxy_type";
	public static final String PREF_PROXY_TYPE_DEFAULT = "direct";
	public static final String PREF_PROXY_ADDRESS = "opds_pref_proxy_address";
	public static final String PREF_PROXY_ADDRESS_DEFAULT = "127.0.0.1:4444";
	public static final String PREF_BOOK_AFTER_DOWNLOAD = "opds_pref_book_after_download";
    /**
     * Computed once, at class load, from the external storage directory.
     */
    public static final String PREF_DOWNLOAD_DIRECTORY_DEFAULT =
        new File(Environment.getExternalStorageDirectory(), "Download").toString();
	
	public SettingsManager(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mListener = listener;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mPrefs.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public void release() {
		mPrefs.unregisterOnSharedPreferenceChangeListener(mListener);
		mPrefs = null;
	}
	
	/**
	 * Returns the raw stored value, or "wifi_only" when none is stored.
	 */
	public String getCoverLoadPermission() {
		return mPrefs.getString(PREF_COVER_LOAD, PREF_COVER_LOAD_DEFAULT);
	}
	
	public boolean isUnzipAfterDownload() {
		// True only for a stored "unpack"; the default "ask" and any other value give false.
		return PREF_ARCHIVE_AFTER_DOWNLOAD_UNPACK.equals(mPrefs.getString(
				PREF_ARCHIVE_AFTER_DOWNLOAD, PREF_ARCHIVE_AFTER_DOWNLOAD_DEFAULT));
	}
	
	public boolean isDeleteArchiveAfterUnzip() {
		return mPrefs.getBoolean(PREF_ARCHIVE_DELETE, PREF_ARCHIVE_DELETE_DEFAULT);
	}

	public boolean isOpenBookAfterDownload() {
        // True only for a stored "open"; "ask" or any other value gives false.
        return PREF_BOOK_AFTER_DOWNLOAD_OPEN.equals(mPrefs.getString(
            PREF_BOOK_AFTER_DOWNLOAD, PREF_BOOK_AFTER_DOWNLOAD_DEFAULT));
	}

	public String getDownloadDirectory() {
		return mPrefs.getString(PREF_DOWNLOAD_DIRECTORY, PREF_DOWNLOAD_DIRECTORY_DEFAULT);
	}
}
