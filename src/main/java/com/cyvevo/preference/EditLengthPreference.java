/*
 * Shows one reader length property as a dialog preference that splits the value into a number and
 * a unit. The property is chosen by key from the JNI wrapper; its description gives the default
 * and its current value gives the starting state. A spinner of unit strings and a text field edit
 * pNumber and pUnit, and updateDialogView rebuilds pValue from them. On OK the typed number and
 * chosen unit are parsed again, and the result is persisted only when it differs from the default.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four string fields move together: pNumber and pUnit are the parts being edited, pValue is
 * the combined value shown in summaries, and dfltValue is the property's own default.
 */
public class EditLengthPreference extends DialogPreference implements ReaderPreference
{
	private static final String TAG = "PBRD PROPS";
	
	ReaderProperty rprop;
	
	private String [] units;
	private TextView tv_edit;
	private TextView tv_info;
	private Spinner sp_unit;
	
	private String pValue = "";
	private String pNumber = "";
	private String pUnit = "";
	
	private String dfltValue = "";

	private String summary_format;
	private boolean summary_is_html;
	
	public EditLengthPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The key from the XML attributes picks the property; init then sets the key again from
		// the property's name.
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public EditLengthPreference(Context context, ReaderProperty rp)
	{
		super(context, null);
		init(rp);
	}
	
	public ReaderProperty getReaderProperty()
	{
		return rprop;
	}

	private void init(ReaderProperty rp)
	{
		rprop = rp;
		// Advanced properties are set up only when the activity has advanced options on;
		// otherwise, as with a null property, the preference gets no layout, title or value.
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity)getContext()).isAdvancedEnabled()))
		{
			units = getContext().getResources().getStringArray(R.array.prefs_css_length_array);

			setDialogLayoutResource(R.layout.pref_edit_length);
			setPositiveButtonText(android.R.string.ok);
			setNegativeButtonText(android.R.string.cancel);
			
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			setDialogTitle(GlobalUtils.getTranslation(rp.name()));
			
			// Must run after setKey, because both the description and the value are looked up by
			// key.
			readProperty();
			
			String summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
			if (summary != null)
			{
				summary_is_html = true;
				summary_format = summary;
			} else
			{
				summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
			}
			
			if (summary_format != null)
				setSummary(formatSummary());
		}
	}

	/**
	 * Returns the position of an exact match in units, or -1 for null or an unknown unit; several
	 * checks below treat positions 2 and up as units that take a number.
	 */
	private int getUnitIndex(String value)
	{
		if (value == null)
			return -1;
		for (int i = 0; i < units.length; i++)
			if (units[i].equals(value))
				return i;
		return -1;
	}
	
	/**
	 * The format string receives two arguments in order, the current value and then the default;
	 * the HTML variant escapes both before Html.fromHtml parses the markup.
	 */
	private CharSequence formatSummary()
	{
		if (summary_format == null)
			return "";
		if (summary_is_html)
		{
			String fmt = String.format(Locale.getDefault(), 
					summary_format, GlobalUtils.escapeHtml(pValue), GlobalUtils.escapeHtml(dfltValue));
			return Html.fromHtml(fmt);
		} else
		{
			return String.format(Locale.getDefault(), summary_format, pValue, dfltValue);
		}
	}
	
	/**
	 * A missing or empty description, or bad JSON, leaves dfltValue as the empty string; the error
	 * is logged and the current value is still loaded.
	 */
	private void readProperty()
	{
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		
		String dstr = null;
		JSONObject descr = null;
		try
		{
			dstr = jdev.describeProperty(key);
			if (dstr != null && dstr.length() > 0)
				descr = new JSONObject(dstr);
			if (descr != null)
				dfltValue = descr.optString("dflt", "");
		} catch (JSONException e)
		{
			Log.e(TAG, "Error taking description for prop " + key, e);
		}
		
		updateValue();
	}
	
	public void updateValue()
	{
		JniWrapper jdev = ReaderContext.getJniWrapper();
		parseInputValue(jdev.getPropertyValue(getKey()));
	}
	
	/**
	 * Returns true only for non-empty input that differs from the default. For example "150%"
	 * gives pUnit "%" and pNumber "150", and pValue ends as "150%". Empty input falls to the last
	 * branch with pUnit "" and pNumber "0", sets pValue to the default and returns false.
	 */
	private boolean parseInputValue(String text)
	{
		boolean changed = false;
		
		String s = text.trim().toLowerCase(Locale.ENGLISH);
		if (s.equals("normal"))
		{
			pNumber = "";
			pUnit = "normal";
		} else if (s.equals("inherit"))
		{
			pNumber = "";
			pUnit = "inherit";
		} else if (s.endsWith("%"))
		{
			pUnit = "%";
			pNumber = s.substring(0, s.length() - 1).trim();
		} else if (s.length() >= 2 && getUnitIndex(s.substring(s.length() - 2, s.length())) >= 3)
		{
			pUnit = s.substring(s.length() - 2, s.length());
			pNumber = s.substring(0, s.length() - 2).trim();
		} else
		{
			pUnit = "";
			pNumber = "0";
		}
		
		// When the number does not parse as a float it is cleared, so a text such as "abc" leaves
		// an empty number and no exception escapes.
		if (pUnit.length() == 0 || getUnitIndex(pUnit) >= 2)
		{
			try
			{
				if (pNumber.length() > 0)
					Float.parseFloat(pNumber);
			} catch (Exception e)
			{
				Log.e(TAG, "Error paring value: " + pNumber, e);
				pNumber = "";
			}
		}
		
		// This combined value is replaced just below: non-empty input is kept in its trimmed,
		// lower-case form, and empty input is replaced by the default.
		pValue = pNumber + pUnit;
		
		if (s == null || s.length() == 0)
			pValue = dfltValue;
		else
		{
			pValue = s;
			if (!dfltValue.equals(pValue))
				changed = true;
		}
		
		return changed;
	}
	
	private void updateInfoView()
	{
		if (summary_format != null)
		{
			CharSequence summary_text = formatSummary();
			setSummary(summary_text);
			setDialogMessage(summary_text);
		}
	}
	
	/**
	 * Keyword units hide the number field with INVISIBLE, so it keeps its space in the layout.
	 * Numeric units, at position 2 or later, get a number that is never empty ("0" stands in) and
	 * move focus to the field.
	 */
	private void updateDialogView()
	{
		int uidx = getUnitIndex(pUnit);
	
		if (sp_unit != null)
			sp_unit.setSelection(uidx);
		
		if (tv_edit != null)
		{
			tv_edit.setText(pNumber);
			
			if (uidx >= 2)
			{
				if (pNumber.length() == 0)
					pNumber = "0";
				pValue = pNumber + pUnit;
				
				tv_edit.setVisibility(View.VISIBLE);
				tv_edit.requestFocus();
			} else
			{
				pValue = pUnit;
				
				tv_edit.setVisibility(View.INVISIBLE);
				sp_unit.requestFocus();
			}
		}

		if (tv_info != null)
		{
			if (summary_format != null)
				tv_info.setText(formatSummary());
			else
				tv_info.setText("");
		}
	}
	
	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		tv_edit = (TextView) view.findViewById(R.id.tv_editText);
		tv_info = (TextView) view.findViewById(R.id.tv_info);
		sp_unit = (Spinner) view.findViewById(R.id.sp_unit);
		
		// Choosing a unit takes whatever number is in the field at that moment, so the number
		// survives switching between numeric units; a position outside the array counts as no
		// unit.
		sp_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (position >= 0 && position < units.length)
					pUnit = units[position];
				else
					pUnit = "";
				pNumber = tv_edit.getText().toString();
				updateDialogView();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				pUnit = "";
				pNumber = tv_edit.getText().toString();
				updateDialogView();
			}
		});

		// Runs once the views are found, so the spinner and field show the state loaded from the
		// property.
		updateDialogView();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			// Keyword units are stored without a number, because the text field is hidden for them
			// and may still hold an old number.
			if (pUnit.equals("normal") || pUnit.equals("inherit"))
				persistString(pUnit);
			else
			{
				// Both parts are parsed again from the visible field; null is stored when the
				// result is empty or equal to the default.
				if (parseInputValue(tv_edit.getText() + pUnit))
					persistString(pValue);
				else
					persistString(null);
			}
			
			updateInfoView();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if (restorePersistedValue)
		{
			pValue = getPersistedString(dfltValue);
		} else
			pValue = dfltValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return dfltValue;
	}

	@Override
	public void notifyChanged()
	{
		super.notifyChanged();
		if (rprop != null)
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
	}
}
