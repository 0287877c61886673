/*
 * Lets the user edit one reader text property as a free string in a dialog with a single text
 * field and an info line. The constructor finds the property by key; init reads its default from
 * the JNI description and its current value, and picks a plain or HTML summary format. Closing
 * with OK stores the typed text, or null when it is empty or equals the default.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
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
 * pValue holds the value shown in summaries and the edit field, and dfltValue holds the default
 * that an empty input falls back to.
 */
public class EditTextPreference extends DialogPreference implements ReaderPreference
{
	private static final String TAG = "PBRD PROPS";
	
	ReaderProperty rprop;
	
	private TextView tv_edit;
	private TextView tv_info;
	
	private String pValue = "";
	
	private String dfltValue = "";

	private String summary_format;
	private boolean summary_is_html;
	
	public EditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public EditTextPreference(Context context, ReaderProperty rp)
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
		// Advanced properties are set up only when the activity allows advanced options; otherwise
		// nothing is configured.
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity)getContext()).isAdvancedEnabled()))
		{
			setDialogLayoutResource(R.layout.pref_edit_text);
			setPositiveButtonText(android.R.string.ok);
			setNegativeButtonText(android.R.string.cancel);
			
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			setDialogTitle(GlobalUtils.getTranslation(rp.name()));
			
			// Must follow setKey, because the JNI lookups use the key.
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
	 * The summary format receives the value and the default as its first and second arguments; in
	 * HTML mode both are escaped first.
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
	 * The default is the "dflt" field of the JSON description; a missing or unparsable description
	 * leaves it empty.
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
	
	/**
	 * An empty or null value from the wrapper is shown as the default.
	 */
	public void updateValue()
	{
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		String value = jdev.getPropertyValue(key);
		if (value == null || value.length() == 0)
			pValue = dfltValue;
		else
			pValue = value;
	}
	
	/**
	 * Returns true only for non-empty text that differs from the default. For example, with
	 * default "serif", typing "serif" returns false and typing "" also returns false, so both lead
	 * to null being stored.
	 */
	private boolean parseInputValue(String text)
	{
		boolean changed = false;
		if (text == null || text.length() == 0)
			pValue = dfltValue;
		else
		{
			pValue = text;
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
	 * Fills the field with the current value and refreshes the info line, which is cleared when
	 * the property has no summary format.
	 */
	private void updateDialogView(View view)
	{
		if (tv_edit != null)
			tv_edit.setText(pValue);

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

		updateDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			// The raw text is used untrimmed, so surrounding spaces make it differ from the
			// default.
			if (parseInputValue(tv_edit.getText().toString()))
				persistString(pValue);
			else
				persistString(null);
			
			// The summary and the dialog message are both refreshed, so the next dialog shows the
			// new value.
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
		// Tells the activity to update the enabled state of preferences tied to this property
		// after each change.
		super.notifyChanged();
		if (rprop != null)
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
	}
}
