/*
 * Keeps each library setting under its own key in one private preferences file, and reads each
 * back with a fallback when nothing is stored. The view type gets one key per content context: the
 * context's name is appended to a shared prefix. Setters use commit, which writes before it
 * returns.
 */
package com.cyvevo.bookstall;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeDisplay;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * Library settings kept in the "bookstall" shared preferences: view type per content context,
 * display type, option panel visibility and the e-ink sorting/filter state as JSON.
 */
public class Preferences {
	private static final String KEY_TYPE_VIEW_CONTENT = "typeViewContent.";
	private static final String KEY_TYPE_DISPLAY = "typeDisplay";
	private static final String KEY_OPTION_PANEL_VISIBLE = "optionPanelVisible";
	private static final String KEY_SORTING_FILTER_STATE = "sortingFilterState";

	private final SharedPreferences mPrefs;

	public Preferences(Context context) {
		mPrefs = context.getSharedPreferences("bookstall", Context.MODE_PRIVATE);
	}

	public TypeViewContent getTypeViewContent(ContentContext contentContext) {
		// With nothing stored, the list view is the answer. A stored name that matches no constant
		// makes valueOf throw.
		return TypeViewContent.valueOf(mPrefs.getString(KEY_TYPE_VIEW_CONTENT + contentContext.name(), TypeViewContent.LIST.name()));
	}

	public void setTypeViewContent(TypeViewContent typeViewContent, ContentContext contentContext) {
		mPrefs.edit().putString(KEY_TYPE_VIEW_CONTENT + contentContext.name(), typeViewContent.name()).commit();
	}

	public void setTypeDisplay(TypeDisplay typeDisplay) {
		mPrefs.edit().putString(KEY_TYPE_DISPLAY, typeDisplay.name()).commit();
	}

	public boolean isOptionPanelVisible() {
		return mPrefs.getBoolean(KEY_OPTION_PANEL_VISIBLE, false);
	}

	public void setOptionPanelVisible(boolean visible) {
		mPrefs.edit().putBoolean(KEY_OPTION_PANEL_VISIBLE, visible).commit();
	}

	public String loadSortingFilterState(String defaultValue) {
		// The caller's default comes back until the state is first saved; the string is kept
		// exactly as given.
		return mPrefs.getString(KEY_SORTING_FILTER_STATE, defaultValue);
	}

	public void saveSortingFilterState(String state) {
		mPrefs.edit().putString(KEY_SORTING_FILTER_STATE, state).commit();
	}
}
