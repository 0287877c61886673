/*
 * Shows one boolean reader property as a check box whose state is read from the native JniWrapper
 * instead of from stored preferences. Building it resolves the property, reads the property's JSON
 * description to get the default, and then loads the current value. An optional translated summary
 * format is filled with the checked state and the default.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditBoolPreference extends CheckBoxPreference implements ReaderPreference {

    final static private String TAG = "PBRD PROPS";

    ReaderProperty rprop;
    private boolean dfltValue;
	private String summary_format;

    public EditBoolPreference(Context context, AttributeSet attr) {
        super(context, attr);
        init(ReaderContext.getJniWrapper().getProperty(getKey()));
    }

    public EditBoolPreference(Context context, ReaderProperty p) {
        super(context, null);
        init(p);
    }

    @Override
    public ReaderProperty getReaderProperty() {
        return rprop;
    }

	private void init(ReaderProperty p) {
        rprop = p;
		// When the property is missing, or is advanced while the activity has advanced options
		// turned off, it returns early, so the key, title, default and summary are never set.
		if (rprop == null || (rprop.isAdvanced() &&
		                      !((OptionsActivity)getContext()).isAdvancedEnabled()))
			return;
		setKey(rprop.name());
		setTitle(GlobalUtils.getTranslation(rprop.name()));
		// This must run before the summary is formatted, because the summary reads isChecked().
		readProperty();
		String summary_key = getKey() + "!summary";
		summary_format = GlobalUtils.getTranslationRaw(summary_key);
		if (summary_format != null) {
			// The format gets two booleans, current then default; "%1$b (default %2$b)" would give
			// "true (default false)".
			setSummary(String.format(Locale.getDefault(), summary_format, isChecked(), dfltValue));
		}
	}

    private void readProperty() {
    	JniWrapper jdev = ReaderContext.getJniWrapper();
    	String key = getKey();
    	JSONObject descr = null;
        try {
            String dstr = jdev.describeProperty(key);
            if (dstr != null && dstr.length() > 0)
                descr = new JSONObject(dstr);
            if (descr != null)
                dfltValue = descr.optBoolean("dflt");
        } catch (JSONException e) {
            Log.e(TAG, "Error taking description for prop "+key, e);
        }
        updateValue();
    }
    
	@Override
    public void updateValue() {
    	JniWrapper jdev = ReaderContext.getJniWrapper();
        // The default is passed as the fallback for when the wrapper has no stored value.
        setChecked(jdev.getPropertyBool(getKey(), dfltValue));    	
    }

	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	// When restoring, the persisted boolean wins, and dfltValue is used only when nothing was
    	// persisted.
    	setChecked(restoreValue ? getPersistedBoolean(dfltValue) : dfltValue);    	
    }

	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return dfltValue;
    }
	
	@Override
	public void notifyChanged() {
        super.notifyChanged();
		// After every change, the activity is told the property name so it can refresh which
		// options are enabled.
		if (rprop != null)
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
	}
}
