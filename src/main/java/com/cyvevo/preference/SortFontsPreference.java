/*
 * Lets the user reorder installed font families, switch them on or off, and edit each family's
 * base style and per-file language, then writes a font configuration on confirm. When the dialog
 * is built, the shared items_list is cleared. A background task then scans fonts through fmgr and
 * fills the list, which FamilyAdapter displays directly. Drag-and-drop, row clicks and the nested
 * family editor all change the same FontFamilyInfo objects in place. On a positive close with more
 * than four entries, the families go to generateConfig in list order, and a new hex timestamp is
 * persisted.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.fonts.FontBaseFamily;
import com.cyvevo.books.fonts.FontFamilyInfo;
import com.cyvevo.books.fonts.FontFileInfo;
import com.cyvevo.books.fonts.FontLanguage;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;
import com.cyvevo.widget.DragSortListView;

import java.io.File;
import java.util.ArrayList;

public class SortFontsPreference extends DialogPreference implements ReaderPreference {
	
	/**
	 * Property descriptor from the native wrapper; when null, init returns before any key, title
	 * or buttons are set.
	 */
	ReaderProperty rprop;
	
	@Override
	public ReaderProperty getReaderProperty() {
		return rprop;
	}
	
	/**
	 * Current stored value, read from the native property store by updateValue and replaced by a
	 * hex timestamp after each save.
	 */
	private String pValue = "";
	private String dfltValue = "";
	
	private String summary_format;
	private boolean summary_is_html;
	
	private final FontManagerAndroid fmgr = new FontManagerAndroid();
	
	/**
	 * Passed as the backing list to FamilyAdapter, so the adapter's remove/insert in drop reorder
	 * this list directly, and its order is the order handed to generateConfig.
	 */
	private final ArrayList<FontFamily> items_list = new ArrayList<FontFamily>();
	
	public SortFontsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The property is looked up by the key that the XML attributes set on this preference.
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}
	
	public SortFontsPreference(Context context, ReaderProperty rp) {
		super(context, null);
		init(rp);
	}
	
	private void init(ReaderProperty rp) {
		rprop = rp;
		// The cast to OptionsActivity is evaluated only for advanced properties, so the context
		// must be an OptionsActivity in that case.
		if (rp==null || (rp.isAdvanced() && !((OptionsActivity) getContext()).isAdvancedEnabled()))
			return;
		
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setKey(rp.name());
		setTitle(GlobalUtils.getTranslation(rp.name()));
		setDialogTitle(GlobalUtils.getTranslation(rp.name()));
		
		readProperty();
		
		// A "!summary-html" translation takes precedence over "!summary"; if neither exists, no
		// summary is set.
		String summary = GlobalUtils.getTranslationRaw(getKey()+"!summary-html");
		if (summary != null) {
			summary_is_html = true;
			summary_format = summary;
		} else {
			summary_format = GlobalUtils.getTranslationRaw(getKey()+"!summary");
		}
		if (summary_format != null) {
			setSummary(formatSummary());
		}
	}
	
	private CharSequence formatSummary() {
		// The text does not depend on pValue; it is the raw translation, parsed as HTML only when
		// it came from the "!summary-html" key.
		return summary_format == null ? "" : summary_is_html ? Html.fromHtml(summary_format) : summary_format;
	}
	
	private void readProperty() {
		updateValue();
	}
	
	public void updateValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		pValue = jdev.getPropertyValue(key);
	}
	
	private void updateInfoView() {
		if (summary_format != null) {
			CharSequence summary_text =formatSummary();
			setSummary(summary_text);
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Cleared so each opening starts from a fresh scan instead of appending to the entries of
		// an earlier dialog.
		items_list.clear();
		final FamilyAdapter adapter = new FamilyAdapter(getContext(), R.layout.fontset_sort_item, R.id.font_item_name);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View frame = inflater.inflate(R.layout.fontset_sort_list, null);
		DragSortListView dslv = (DragSortListView)frame.findViewById(android.R.id.list);
		dslv.setEmptyView(frame.findViewById(android.R.id.empty));
		dslv.setAdapter(adapter);
		dslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				FontFamily item = adapter.getItem(position);
				// Rows whose ffi is null are left alone; for the others, the checkbox is updated
				// in place rather than rebinding through notifyDataSetChanged.
				if (item.ffi != null) {
					item.ffi.disabled = !item.ffi.disabled;
					CheckBox cbox = (CheckBox) view.findViewById(R.id.font_item_enabled);
					if (cbox != null) {
						cbox.setChecked(!item.ffi.disabled);
					}
				}
			}
		});
		builder.setView(frame);
		// initialize(true) runs off the UI thread, while the list is filled and the adapter
		// notified in onPostExecute on the UI thread. Until then the empty view is shown.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... Pairs) {
				fmgr.initialize(true);
				return null;
			}
			protected void onPostExecute(Void result) {
				for (FontFamilyInfo family : fmgr.getFontFamilies())
					items_list.add(new FontFamily(items_list.size(), family));
				adapter.notifyDataSetChanged();
			}
		}.execute(new Void[]{null, null, null}); 
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Nothing is saved with four or fewer entries; for example, pressing OK before the scan
		// finishes leaves the list empty, so no config is generated.
		if (positiveResult && items_list.size()>4) {
			ArrayList<FontFamilyInfo> families = new ArrayList<FontFamilyInfo>(items_list.size());
			for (FontFamily item : items_list) {
				families.add(item.ffi);
			}
			items_list.clear();
			fmgr.generateConfig(families.toArray(new FontFamilyInfo[families.size()]));
			// A fresh value is persisted on every save so the stored string changes each time,
			// e.g. a clock of 255 ms would give "ff".
			pValue = Long.toHexString(System.currentTimeMillis());
			persistString(pValue);
			updateInfoView();
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// When nothing is persisted, the default is the empty dfltValue.
		if (restorePersistedValue)
			pValue = getPersistedString(dfltValue);
		else
			pValue = dfltValue;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray attributes, int index) {
		return dfltValue;
	}
	
	@Override
	public void notifyChanged() {
		super.notifyChanged();
		// Lets the options screen refresh the enabled state of entries tied to this property's
		// name.
		if (rprop != null)
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
	}
	
	/**
	 * Row model wrapping one FontFamilyInfo; id is fixed at creation, while name and info are
	 * derived and must be rebuilt with updateStrings after ffi changes.
	 */
	static class FontFamily {
		final int id;
		FontFamilyInfo ffi;
		CharSequence name;
		String info;
		
		FontFamily(int id, FontFamilyInfo ffi) {
			this.id = id;
			this.ffi = ffi;
			updateStrings();
		}
		void updateStrings() {
			// Builds HTML from the escaped family name, a style tag (none for other base
			// families), the file count when there is more than one file, and the distinct file
			// languages.
			String name = GlobalUtils.escapeHtml(ffi.name);
			switch (ffi.fbf) {
			case Sans: name+= ", <b>gothic</b>"; break;
			case Serif: name+= ", <b>serif</b>"; break;
			case Mono: name+= ", <b>monospace</b>"; break;
			}
			if (ffi.files.size()>1) {
				name += " <small>("+ffi.files.size()+")</small>";
			}
			String langs = "";
			// Each language is listed once by checking earlier files. For example, files tagged A,
			// Unspecified, A and B yield the first abbreviations of A and B, joined as "A,B".
			for (int i=0; i<ffi.files.size(); i++) {
				FontFileInfo fi = ffi.files.get(i);
				if (fi.lang != FontLanguage.Unspecified) {
					boolean found_similar = false;
					for (int j=0; j<i; j++) {
						if (fi.lang == ffi.files.get(j).lang) {
							found_similar = true;
							break;
						}
					}
					if (found_similar)
						continue;
					if (langs.length()>0)
						langs += ",";
					langs += fi.lang.abbr[0];
				}
			}
			if (langs.length()>0)
				name = name + " <b>[ "+langs+" ]</b>";
			this.name = Html.fromHtml(name);
			
			info = "";
			// Forced languages come first in brackets, then " @ ". The endsWith(" ") check keeps a
			// comma from following it: forced {x,y} with files /a/f1.ttf and /a/f2.ttf gives
			// "[x][y] @ f1.ttf,f2.ttf".
			if (ffi.force_langs != null) {
				for (String l : ffi.force_langs)
					info += "["+l+"]";
				info += " @ ";
			}
			for (FontFileInfo fi : ffi.files) {
				if (info.length()>0 && !info.endsWith(" "))
					info += ",";
				info += new File(fi.file).getName();
			}
		}
	}
	
	/**
	 * Opens a second dialog for one family. Edits write straight into item.ffi and its files, with
	 * no cancel path, so they take effect at save time.
	 */
	void showFamilyEditor(final FamilyAdapter adapter, final FontFamily item) {
		final CharSequence[] names = new CharSequence[item.ffi.files.size()];
		final boolean[] checked = new boolean[item.ffi.files.size()];
		for (int i=0; i<names.length; i++) {
			final FontFileInfo ffi = item.ffi.files.get(i);
			names[i] = new File(ffi.file).getName();
			checked[i] = !ffi.disabled;
		}
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.font_properties, null);
		
		final View lbl = view.findViewById(R.id.font_styles_enabled);
		final RadioGroup sgrp = (RadioGroup) view.findViewById(R.id.font_styles_list);
		// The style choices start hidden for Fallback families; tapping the label toggles them.
		sgrp.setVisibility(item.ffi.fbf!=FontBaseFamily.Fallback ? View.VISIBLE : View.GONE);
		lbl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sgrp.getVisibility() != View.VISIBLE)
					sgrp.setVisibility(View.VISIBLE);
				else
					sgrp.setVisibility(View.GONE);
			}
		});
		// Attached before the sgrp.check below, so the initial check also fires it, rebuilding the
		// strings and refreshing the list even though nothing changed.
		sgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.font_style_other)
					item.ffi.fbf = FontBaseFamily.Fallback;
				if (checkedId == R.id.font_style_sans)
					item.ffi.fbf = FontBaseFamily.Sans;
				if (checkedId == R.id.font_style_serif)
					item.ffi.fbf = FontBaseFamily.Serif;
				if (checkedId == R.id.font_style_mono)
					item.ffi.fbf = FontBaseFamily.Mono;
				item.updateStrings();
				adapter.notifyDataSetChanged();
			}
		});
		switch (item.ffi.fbf) {
		case Fallback: sgrp.check(R.id.font_style_other); break;
		case Sans: sgrp.check(R.id.font_style_sans); break;
		case Serif: sgrp.check(R.id.font_style_serif); break;
		case Mono: sgrp.check(R.id.font_style_mono); break;
		default: break;
		}
		
		final ViewGroup grp = (ViewGroup) view.findViewById(R.id.font_files_list);
		// One row per font file; each checkbox writes the file's disabled flag directly.
		for (final FontFileInfo ff : item.ffi.files) {
			final View file = inflater.inflate(R.layout.font_typeface, grp, false); 
			CompoundButton chk = (CompoundButton) file.findViewById(R.id.font_file_enabled);
			chk.setChecked(!ff.disabled);
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ff.disabled = !isChecked;
				}
			});
			String tfname = GlobalUtils.escapeHtml(new File(ff.file).getName());
			if (ff.lang!=FontLanguage.Unspecified)
				tfname += " <b>[ "+ff.lang.abbr[0]+" ]</b>";
			final TextView name = (TextView) file.findViewById(R.id.font_file_name);
			name.setText(Html.fromHtml(tfname));
			
			final Spinner lgrp = (Spinner) file.findViewById(R.id.font_langs_list);
			// The language spinner starts hidden for files with no language; tapping the file name
			// toggles it.
			lgrp.setVisibility(ff.lang!=FontLanguage.Unspecified ? View.VISIBLE : View.GONE);
			name.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (lgrp.getVisibility() != View.VISIBLE)
						lgrp.setVisibility(View.VISIBLE);
					else
						lgrp.setVisibility(View.GONE);
				}
			});
			lgrp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The spinner position is used as a FontLanguage ordinal, so the spinner
					// entries must follow enum order, matching setSelection(ff.lang.ordinal())
					// below.
					ff.lang = FontLanguage.values()[position];
					String tfname = GlobalUtils.escapeHtml(new File(ff.file).getName());
					if (ff.lang!=FontLanguage.Unspecified)
						tfname += " <b>[ "+ff.lang.abbr[0]+" ]</b>";
					name.setText(Html.fromHtml(tfname));
				}
				public void onNothingSelected(AdapterView<?> parent) {
					ff.lang = FontLanguage.Unspecified;
					name.setText(new File(ff.file).getName());
				}
			});
			lgrp.setSelection(ff.lang.ordinal());
			grp.addView(file);
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(item.name);
		builder.setView(view);
		builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Adapter over items_list that also handles drops from the DragSortListView.
	 */
	private class FamilyAdapter extends ArrayAdapter<FontFamily> implements DragSortListView.DropListener {
		private LayoutInflater mInflater;
		public FamilyAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId, items_list);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		private class Helper {
			final FontFamily item;
			final TextView name;
			final TextView info;
			final CheckBox cbox;
			Helper(FontFamily item, View view) {
				this.item = item;
				name = (TextView) view.findViewById(R.id.font_item_name);
				info = (TextView) view.findViewById(R.id.font_item_info);
				cbox = (CheckBox) view.findViewById(R.id.font_item_enabled);
			}
		}
		public View getView(int position, View view, ViewGroup parent) {
			final FontFamily item = getItem(position);
			// A recycled view is reused only when its Helper holds this same item; otherwise a new
			// row is inflated. The cast assumes every convertView came from this adapter.
			if (view == null || ((Helper)view.getTag()).item!=item) {
				view = mInflater.inflate(R.layout.fontset_sort_item, parent, false);
				view.setTag(new Helper(item, view));
			}
			final Helper h = (Helper)view.getTag();
			
			h.name.setText(item.name);
			if (h.info != null)
				h.info.setText(item.info);
			h.cbox.setChecked(!item.ffi.disabled);
			// setChecked runs before the listener is replaced. Because reused views always belong
			// to the same item, the old listener can only write that item's own flag.
			h.cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					h.item.ffi.disabled = !isChecked;
				}
			});
			View header = view.findViewById(R.id.font_item_head);
			header.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showFamilyEditor(FamilyAdapter.this, h.item);
				}
			});
			return view;
		}
		/**
		 * Drops onto position 0 are moved to 1, so the first entry keeps its place: dragging row 3
		 * to 0 lands it at 1, and dragging row 1 to 0 does nothing.
		 */
		public void drop(int from, int into) {
			if (from != into) {
				// nothing may be dropped above the first entry
				if (into == 0)
					into = 1;
				if (from != into) {
					FontFamily item = getItem(from);
					remove(item);
					insert(item, into);
					notifyDataSetChanged();
				}
			}
		}
		/**
		 * Ids come from FontFamily.id, which survives reordering, as hasStableIds promises.
		 */
		public long getItemId(int position) {
			FontFamily item = getItem(position);
			return item.id;
		}
		public boolean hasStableIds() {
			return true;
		}
		public boolean areAllItemsEnabled() {
			return false;
		}
		/**
		 * Rows without a FontFamilyInfo are not clickable and use view type 1, hence two view
		 * types.
		 */
		public boolean isEnabled(int position) {
			FontFamily item = getItem(position);
			return item!=null && item.ffi!=null;
		}
		public int getItemViewType(int position) {
			FontFamily tmp = getItem(position);
			return tmp.ffi==null ? 1 : 0;
		}
		public int getViewTypeCount() {
			return 2;
		}
	}
}
