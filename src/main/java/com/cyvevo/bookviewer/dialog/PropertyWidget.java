/*
 * Edits a single reader property named by the "property" config entry. The layout is chosen from
 * the property's type when the view is created: checkbox, enum spinner, or string text, with the
 * string layout used for unknown properties. update then fills the views that layout contains.
 * Enum choices come from the JSON "values" array of describeProperty and are wrapped in EnumValue,
 * so the spinner shows translated names.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.CellLayout.Info;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyWidget extends BaseWidget {

	private static final Info[] PROPERTY_MODES = {
		new Info(CellLayout.Mode.HORZ, 10, 1, 10, 2, false, 0),
	};

	/**
	 * Static so it can pick the layout from the config alone. update later reads IDs from
	 * whichever layout this returned, so both must agree on the property's type.
	 */
	private static int getResId(BaseConfig cfg) {
		String prop = cfg.getString("property", "");
		JniWrapper jdev = ReaderContext.getJniWrapper();
		ReaderProperty property = jdev.getProperty(prop);
		return property == null ? R.layout.property_widget_string :
			property.isBoolean() ? R.layout.property_widget_boolean :
			property.isEnum() ? R.layout.property_widget_enum :
			R.layout.property_widget_string;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getResId(getConfig()), container, false);
		setBackground(view);
		return view;
	}

	@Override
	public Info[] getModes() {
		return PROPERTY_MODES;
	}

	@Override
	public void update() {
		super.update();

		String prop = getConfig().getString("property", "");
		JniWrapper jdev = ReaderContext.getJniWrapper();
		ReaderProperty p = jdev.getProperty(prop);
		// Only tv_property is written here, which every layout choice is expected to contain.
		if (p == null) {
			((TextView)getContentView().findViewById(R.id.tv_property)).setText("unknown property");
		} else {
			TextView name = (TextView)getContentView().findViewById(R.id.tv_property);
			name.setText(GlobalUtils.getTranslation(p.name()));

			if (p.isBoolean()) {
				((CheckBox)getContentView().findViewById(R.id.pr_bool_value)).setChecked(Boolean.parseBoolean(p.value()));
			} else if (p.isEnum()) {
				Spinner spinner = (Spinner)getContentView().findViewById(R.id.pr_enum_value);
				// The adapter is built only once, so later updates do not rebuild the list or
				// reset the user's choice.
				if (spinner.getAdapter() == null) {
					// The selection stays -1 when the current value is not among the listed
					// values.
					int selection = -1;
					ArrayList<EnumValue> values = new ArrayList<EnumValue>();
					try {
						JSONArray vals = new JSONObject(jdev.describeProperty(p.name())).getJSONArray("values");
						for (int i = 0; i < vals.length(); i++) {
							String val = vals.getString(i);
							if (val.equals(p.value()))
								selection = i;
							values.add(new EnumValue(p.name(), val));
						}
					} catch(JSONException e) {
						// On a JSON error, the list keeps whatever values were read before the
						// failure.
						e.printStackTrace();
					}
					ArrayAdapter<EnumValue> adapter = new ArrayAdapter<EnumValue>(getActivity(), R.layout.simple_spinner_item, values);
					spinner.setBackgroundResource(R.drawable.selector_slim_spinner);
					spinner.setAdapter(adapter);
					spinner.setSelection(selection);
				}
			} else {
				((TextView)getContentView().findViewById(R.id.pr_string_value)).setText(p.value());
			}
		}
	}

	/**
	 * Spinner item that keeps the raw enum value alongside its display text.
	 */
	final static class EnumValue {
		final String value;
		final String text;

		EnumValue(String prop, String value) {
			this.value = value;
			// Translations are looked up by "property.value" keys. For example, property mode with
			// value page uses the key mode.page.
			String pv = prop + "." + value;
			String transl = GlobalUtils.getTranslation(pv);
			// The raw value is shown when getTranslation returns the same string object it was
			// given as the key.
			this.text = transl == pv ? value : transl;
		}

		@Override
		public String toString() {
			// ArrayAdapter shows this text in the spinner.
			return this.text;
		}
	}
}
