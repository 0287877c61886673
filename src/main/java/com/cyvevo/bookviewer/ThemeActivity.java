/*
 * Lets the user choose, copy with a new style, delete, export and import reader themes that are
 * stored as JSON files named with a "-theme.json" suffix. Every resume rebuilds the theme spinner
 * from private app files and then from bundled assets. It also fills the style spinner from the
 * PBReader_ fields of R.style, found by reflection. That rebuild sets the shared adapter themes
 * and the counter max_theme_id. The click handler then uses both: copy and import write a new
 * numbered private file and append it to the adapter, and done saves the selected file name as the
 * app theme and closes.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class ThemeActivity extends Activity implements View.OnClickListener {
	final private static String TAG = "PBRD THEME";

	/**
	 * One spinner entry: the display name, the JSON file it came from, whether that file is an
	 * asset (the delete button skips those), and the optional style name with its R.style id
	 * resolved by reflection.
	 */
	class ThemeInfo {
		String name;
		String file_name;
		int style_id;
		String style_name;
		boolean assets;
		ThemeInfo(String name, String file_name, boolean assets) {
			this.name = name;
			this.file_name = file_name;
			this.assets = assets;
		}
		@Override
		public String toString() {
			// Falls back to the file name when name is empty, so a spinner entry is never blank.
			return name != null && name.length() != 0 ? name : file_name;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applies the current app theme before super.onCreate, so the window is built with it.
		ReaderContext.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		Log.i(TAG, "start settings activity...");
		setContentView(R.layout.theme_activity);
		findViewById(R.id.btn_done).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_copy).setOnClickListener(this);
		findViewById(R.id.btn_rename).setOnClickListener(this);
		findViewById(R.id.btn_export).setOnClickListener(this);
		findViewById(R.id.btn_import).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		ReaderContext.startCurrActivity(this);
		super.onResume();
		// Runs on every resume, so the lists and max_theme_id are reset and rebuilt from storage
		// each time.
		init_themes();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		ReaderContext.stopCurrActivity(this);
	}

	/**
	 * The largest numeric prefix among private theme files. Copy and import increment it before
	 * naming a file. For example, files 1-theme.json and 3-theme.json give 3, so the next file is
	 * 4-theme.json.
	 */
	int max_theme_id;
	/**
	 * Adapter of the theme spinner, kept so onClick can add and remove entries that show at once.
	 */
	ArrayAdapter<ThemeInfo> themes;

	private void init_themes() {
		max_theme_id = 0;
		Spinner sp = (Spinner) findViewById(R.id.sp_theme);
		String curr_theme = ReaderContext.getAppTheme();
		int selected = -1;
		ArrayAdapter<ThemeInfo> adapter = new ArrayAdapter<ThemeInfo>(this, android.R.layout.simple_spinner_dropdown_item);
		ThemeInfo theme;
		String[] files = fileList();
		for (String fn : files) {
			if (fn.endsWith("-theme.json")) {
				// Cutting the 11 characters of "-theme.json" from "3-theme.json" leaves "3". A
				// name with no numeric prefix throws here and is ignored for the counter, but it
				// is still listed below.
				try {
					// determine max theme index to create new themes
					max_theme_id = Math.max(max_theme_id, Integer.parseInt(fn.substring(0, fn.length() - 11)));
				} catch (Exception e) {}
				theme = readThemeFrom(fn, false);
				if (theme != null) {
					adapter.add(theme);
					// If several entries match the current theme, the last one listed wins.
					if (theme.file_name.equals(curr_theme))
						selected = adapter.getCount() - 1;
				}
			}
		}
		// Asset themes are appended after the private ones. If listing the assets fails, only
		// private themes are shown.
		try {
			files = getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
			files = new String[0];
		}
		for (String fn : files)
			if (fn.endsWith("-theme.json")) {
				theme = readThemeFrom(fn, true);
				if (theme != null) {
					adapter.add(theme);
					if (theme.file_name.equals(curr_theme))
						selected = adapter.getCount() - 1;
				}
			}
		adapter.setNotifyOnChange(true);
		sp.setAdapter(adapter);
		sp.setSelection(selected);
		themes = adapter;
		sp = (Spinner) findViewById(R.id.sp_style);
		ArrayAdapter<String> styleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		// Offers each R.style field named PBReader_X as X, with the 9-character prefix removed.
		// readThemeFrom adds the same prefix back to find the field.
		Field[] fields = R.style.class.getDeclaredFields();
		for (Field fld : fields)
			if (fld.getName().startsWith("PBReader_"))
				styleAdapter.add(fld.getName().substring(9));
		sp.setAdapter(styleAdapter);
	}

	/**
	 * Builds a ThemeInfo whose name defaults to the file name minus "-theme.json". If the file
	 * can't be read, the entry still appears under that default name. A style_name with no
	 * matching PBReader_ field only logs the error and leaves style_id at 0.
	 */
	private ThemeInfo readThemeFrom(String fn, boolean assets) {
		String theme_name = fn.substring(0, fn.length() - 11);
		ThemeInfo ti;
		JSONObject jobj = GlobalUtils.readJSONFrom(fn, assets);
		if (jobj == null) {
			ti = new ThemeInfo(theme_name, fn, assets);
		} else {
			theme_name = jobj.optString("name", theme_name);
			ti = new ThemeInfo(theme_name, fn, assets);
			Class<?> res = R.style.class;
			try {
				ti.style_name = jobj.optString("style_name", null);
				if (ti.style_name != null && ti.style_name.length() > 0)
					ti.style_id = res.getDeclaredField("PBReader_" + ti.style_name).getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ti;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		if (v.getId() == R.id.btn_done) {
			try {
				Spinner sp = (Spinner) findViewById(R.id.sp_theme);
				// Stores the file name, not the display name, because init_themes matches
				// getAppTheme against file_name.
				ThemeInfo ti = (ThemeInfo) sp.getSelectedItem();
				if (ti != null) {
					ReaderContext.setAppTheme(ti.file_name);
					Toast.makeText(this, "Theme applied: " + ti.name, Toast.LENGTH_SHORT).show();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Toast.makeText(this, "Error during theme apply: " + t.toString(), Toast.LENGTH_LONG).show();
			}
			// Closes the screen whether or not applying the theme succeeded.
			finish();
		} else if (v.getId() == R.id.btn_copy) {
			try {
				Spinner sp = (Spinner) findViewById(R.id.sp_theme);
				ThemeInfo ti = (ThemeInfo) sp.getSelectedItem();
				sp = (Spinner) findViewById(R.id.sp_style);
				String style = (String) sp.getSelectedItem();
				String name = ((TextView) findViewById(R.id.edit_name)).getText().toString();
				// An empty name does nothing. A name already used by any listed theme returns
				// silently without copying.
				if (ti != null && name != null && name.length() != 0) {
					for (int i = 0; i < themes.getCount(); ++i)
						if (themes.getItem(i).name.equals(name))
							return;
					// Copies the selected theme's JSON, sets the new name and the chosen style,
					// and writes it to the next numbered private file.
					JSONObject jobj = GlobalUtils.readJSONFrom(ti.file_name, ti.assets);
					jobj.put("name", name);
					jobj.put("style_name", style);
					++max_theme_id;
					ti = new ThemeInfo(name, max_theme_id + "-theme.json", false);
					String dump = jobj.toString(4);
					FileOutputStream out = openFileOutput(ti.file_name, MODE_PRIVATE);
					Writer wr = new OutputStreamWriter(out, "UTF-8");
					wr.write(dump);
					wr.close();
					out.close();
					themes.add(ti);
					sp = (Spinner) findViewById(R.id.sp_theme);
					sp.setSelection(themes.getCount() - 1);
					Toast.makeText(this, "Theme copied: " + ti.file_name, Toast.LENGTH_SHORT).show();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Toast.makeText(this, "Error during theme copy: " + t.toString(), Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.btn_delete) {
			try {
				Spinner sp = (Spinner) findViewById(R.id.sp_theme);
				ThemeInfo ti = (ThemeInfo) sp.getSelectedItem();
				// Asset themes are left alone. The entry is removed from the list before the file
				// is deleted, so it disappears even when the delete fails.
				if (ti != null && !ti.assets) {
					themes.remove(ti);
					File file = getFileStreamPath(ti.file_name);
					if (!file.delete())
						Toast.makeText(this, "Cannot delete: " + ti.file_name, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(this, "Theme deleted: " + ti.file_name, Toast.LENGTH_SHORT).show();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Toast.makeText(this, "Error during theme delete: " + t.toString(), Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.btn_export) {
			try {
				Spinner sp = (Spinner) findViewById(R.id.sp_theme);
				ThemeInfo ti = (ThemeInfo) sp.getSelectedItem();
				if (ti != null) {
					JSONObject jobj = GlobalUtils.readJSONFrom(ti.file_name, ti.assets);
					String dump = jobj.toString(4);
					// Export and import share one fixed file in the app's external files
					// directory, so each export overwrites the last one.
					File file = new File(getExternalFilesDir(null), "exported-theme.json");
					Writer wr = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					wr.write(dump);
					wr.close();
					Toast.makeText(this, "Exported to file: " + file, Toast.LENGTH_SHORT).show();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Toast.makeText(this, "Error during theme export: " + t.toString(), Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.btn_import) {
			try {
				File file = new File(getExternalFilesDir(null), "exported-theme.json");
				// If the file has no "name" key, getString throws and the catch below reports the
				// error.
				JSONObject jobj = GlobalUtils.readJSONFrom(file.getAbsolutePath(), false);
				String name = jobj.getString("name");
				++max_theme_id;
				ThemeInfo ti = new ThemeInfo(name, max_theme_id + "-theme.json", false);
				String dump = jobj.toString(4);
				FileOutputStream out = openFileOutput(ti.file_name, MODE_PRIVATE);
				Writer wr = new OutputStreamWriter(out, "UTF-8");
				wr.write(dump);
				wr.close();
				out.close();
				themes.add(ti);
				Spinner sp = (Spinner) findViewById(R.id.sp_theme);
				sp.setSelection(themes.getCount() - 1);
				Toast.makeText(this, "Imported from file: " + file, Toast.LENGTH_SHORT).show();
			} catch (Throwable t) {
				t.printStackTrace();
				Toast.makeText(this, "Error during theme import: " + t.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

}
