/*
 * Lets the reader pick the font family for the open book from a radio list whose entry 0 is the
 * default. A pick applies at once: for a book that is not adobe-epub and has no CSS font, the
 * family is forced for the book's language through the font manager's config; otherwise
 * doc.css_force_font is set and the document restyled. initial_font_index records the entry
 * checked when the dialog opened and is kept across saved state. Cancel re-applies it, while OK
 * clears it to -1 so the next opening recomputes it.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cyvevo.books.fonts.FontBaseFamily;
import com.cyvevo.books.fonts.FontFamilyInfo;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class FontSelectDialog extends ReaderDialog {
	String book_font, book_format;
	String book_lang;
	FontManagerAndroid fmgr;
	/**
	 * -1 means not yet set; onStart fills it only while it is negative.
	 */
	int initial_font_index = -1;

	public FontSelectDialog() {
		super(R.layout.font_select_dialog);
	}
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		if (saved != null)
			initial_font_index = saved.getInt("initial-font-index");
	}
	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		saved.putInt("initial-font-index", initial_font_index);
	}
	@Override
	public int getGravity() {
		return Gravity.CENTER;
	}
	@Override
	public int getDesiredWidth() {
		DialogManager dmgr = getDlgMgr();
		// Portrait uses up to 8 columns, landscape up to 8 of half the columns; e.g.
		// HORZ_MAX_CELLS 12 and CELL_SIZE 60 give 480 in portrait and 360 in landscape.
		return (dmgr.DISPLAY_HEIGHT > dmgr.DISPLAY_WIDTH)
				? Math.min(8, dmgr.HORZ_MAX_CELLS) * dmgr.CELL_SIZE
				: Math.min(8, dmgr.HORZ_MAX_CELLS / 2) * dmgr.CELL_SIZE;
	}

	@Override
	public int getDesiredHeight() {
		DialogManager dmgr = getDlgMgr();
		// Portrait takes up to two thirds of the rows, capped at 20 cells; e.g. VERT_MAX_CELLS 24
		// gives 16 cells.
		return (dmgr.DISPLAY_HEIGHT > dmgr.DISPLAY_WIDTH)
				? Math.min(20, dmgr.VERT_MAX_CELLS * 2 / 3) * dmgr.CELL_SIZE
				: Math.min(20, dmgr.VERT_MAX_CELLS) * dmgr.CELL_SIZE;
	}
	@Override
	public boolean isMovable() {
		return true;
	}
	private void selectFontByIndex(ListView lst, int position) {
		MyAdapter adapter = (MyAdapter) lst.getAdapter();
		// Language mode: book_lang is added to the picked family's force_langs and removed from
		// every other family; the adapter holds the FontFamilyInfo objects read from fmgr in
		// onStart, so these edits are made on them before generateConfig.
		if (book_font.length() <= 0 && !book_format.equals("adobe-epub")) {
			for (int f = 0; f < adapter.getCount(); f++) {
				FontFamilyInfo family = adapter.getItem(f);
				if (f == position) {
					// A TreeSet keeps force_langs sorted and free of duplicates, which the
					// binarySearch calls here and in onStart need.
					TreeSet<String> langs = new TreeSet<String>();
					if (family.force_langs != null)
						for (String l : family.force_langs)
							langs.add(l);
					langs.add(book_lang);
					family.force_langs = langs.toArray(new String[langs.size()]);
				} else if (family.force_langs != null) {
					int pos = Arrays.binarySearch(family.force_langs, book_lang);
					if (pos >= 0) {
						// Removing the only language sets force_langs to null rather than leaving
						// an empty array.
						if (family.force_langs.length == 1)
							family.force_langs = null;
						else {
							List<String> langs = new ArrayList<String>(
									Arrays.asList(family.force_langs));
							langs.remove(pos);
							family.force_langs = langs.toArray(new String[langs
									.size()]);
						}
					}
				}
			}
			fmgr.generateConfig(fmgr.getFontFamilies());
			FontFamilyInfo family = adapter.getItem(position);
			// Entry 0 is the default, sent as an empty family name.
			if (position == 0)
				ReaderContext.getJniWrapper().forceFontForLang("", book_lang);
			else
				ReaderContext.getJniWrapper().forceFontForLang(family.name, book_lang);
		} else {
			FontFamilyInfo family = adapter.getItem(position);
			// CSS mode: the default entry clears the forced CSS font.
			book_font = (position == 0) ? "" : family.name;
			ReaderContext.getJniWrapper().setPropertyValue("doc.css_force_font", book_font, true);
			ReaderContext.getJniWrapper().restyle(null);
		}
		// Both the checked item and the adapter's selectedIndex are updated, since getView draws
		// the radio from selectedIndex.
		lst.setItemChecked(position, true);
		adapter.selectedIndex = position;
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onStart() {
		super.onStart();
		fmgr = new FontManagerAndroid();
		book_format = ReaderContext.getJniWrapper().getPropertyValue("doc.format");
		boolean epub = book_format.equals("adobe-epub");
		book_lang = ReaderContext.getJniWrapper().getPropertyValue("doc.language");
		book_font = ReaderContext.getJniWrapper().getPropertyValue("doc.css_force_font");
		// With no document language the library default language is used.
		if (book_lang.length() == 0)
			book_lang = ReaderContext.getJniWrapper().getPropertyValue("lib.default-language");
		Locale book_locale = getLocaleFromString(book_lang);
		// The country is dropped except for Chinese, e.g. de-AT becomes de while zh-TW is kept.
		if (!"zh".equals(book_locale.getLanguage()) &&
		    book_locale.getCountry() != null && book_locale.getCountry().length() != 0)
			book_lang = book_locale.getLanguage();
		String lang_name_cur = book_locale.getDisplayLanguage(Locale.getDefault());
		if (lang_name_cur.length() > 0)
			lang_name_cur = Character.toTitleCase(lang_name_cur.charAt(0)) + lang_name_cur.substring(1);
		String lang_name_own = book_locale.getDisplayLanguage(book_locale);
		if (lang_name_own.length() > 0)
			lang_name_own = Character.toTitleCase(lang_name_own.charAt(0)) + lang_name_own.substring(1);
		MyAdapter adapter = new MyAdapter(getActivity(), R.layout.font_select_item, android.R.id.text1);
		fmgr.initialize(true);
		adapter.add(new FontFamilyInfo(FontBaseFamily.Fallback, getString(R.string.txt_font_default)));
		for (FontFamilyInfo family : fmgr.getFontFamilies()) {
			if (family.disabled || family.name == null || family.name.length() == 0)
				continue;
			if (family.name.equals(book_font)) {
				// getCount before add is the position this family is about to take.
				adapter.selectedIndex = adapter.getCount();
				if (initial_font_index < 0)
					initial_font_index = adapter.getCount();
			}
			// For a book that is not adobe-epub and has no CSS font, the family already forced for the book language is
			// marked selected.
			if (!epub && book_font.length() == 0 && family.force_langs != null && Arrays.binarySearch(family.force_langs, book_lang) >= 0) {
				adapter.selectedIndex = adapter.getCount();
				if (initial_font_index < 0)
					initial_font_index = adapter.getCount();
			}
			adapter.add(family);
		}
		// With no match, the default entry 0 is both the initial and the selected entry.
		if (initial_font_index < 0)
			initial_font_index = 0;
		if (adapter.selectedIndex < 0)
			adapter.selectedIndex = initial_font_index;
		final ListView lst = (ListView) getContentView().findViewById(android.R.id.list);
		lst.setAdapter(adapter);
		lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lst.setItemChecked(adapter.selectedIndex, true);
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectFontByIndex(lst, position);
			}
		});

		View btn_ok = getContentView().findViewById(R.id.cmd_ok);
		if (btn_ok != null) {
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initial_font_index = -1;
					hide();
				}
			});
		}
		View btn_cancel = getContentView().findViewById(R.id.cmd_cancel);
		if (btn_cancel != null) {
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel re-applies the font checked when the dialog opened, undoing any
					// picks.
					selectFontByIndex(lst, initial_font_index);
					hide();
				}
			});
		}
	}
	private class MyAdapter extends ArrayAdapter<FontFamilyInfo> {
		int selectedIndex = -1;

		public MyAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// The layout's text1 is a RadioButton, checked from selectedIndex rather than from the
			// list's check state.
			RadioButton rbSelect = (RadioButton)view.findViewById(android.R.id.text1);
			rbSelect.setChecked(selectedIndex == position);
			return view;
		}
	}
	static Locale getLocaleFromString(String localeString) {
		if (localeString == null)
			return null;
		// Empty input and "default" in any case give the device default locale.
		if (localeString.length() == 0)
			return Locale.getDefault();
		// Underscores count as hyphens; e.g. pt_BR gives language pt and country BR, and
		// en-US-POSIX gives en, US and variant POSIX.
		localeString = localeString.trim().replace('_', '-');
		if (localeString.toLowerCase(Locale.ENGLISH).equals("default"))
			return Locale.getDefault();
		// Extract language
		int languageIndex = localeString.indexOf('-');
		if (languageIndex == -1)
			return new Locale(localeString, "");
		String language = localeString.substring(0, languageIndex);
		// Extract country
		int countryIndex = localeString.indexOf('-', languageIndex + 1);
		if (countryIndex == -1)
			return new Locale(language, localeString.substring(languageIndex + 1));
		String country = localeString.substring(languageIndex + 1, countryIndex);
		// Extract variant
		String variant = localeString.substring(countryIndex + 1);
		return new Locale(language, country, variant);
	}
	@Override
	public void onStop() {
		// The manager is dropped here, and a new one is made in each onStart.
		fmgr = null;
		super.onStop();
	}
}
