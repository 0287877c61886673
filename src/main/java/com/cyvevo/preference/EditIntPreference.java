/*
 * Edits one integer reader setting in a dialog. Its range, default and current value come from the
 * native reader through JniWrapper. init configures the preference and calls readProperty, which
 * loads min, max and default from a JSON description and then the current value via updateValue.
 * The dialog shows the value in a text field plus a formatted summary. On OK the text is parsed,
 * clamped to the range and persisted, or stored as null when it equals the default.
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

public class EditIntPreference extends DialogPreference implements ReaderPreference {
    private static final String TAG = "PBRD PROPS";
    /**
     * Native property this preference edits; when it is null, init leaves the preference
     * unconfigured.
     */
    ReaderProperty rprop;

    private String summary_format;
    private boolean summary_is_html;

    private int pValue;
    private int dfltValue;
    /**
     * Unbounded by default, so clamping has no effect when the reader supplies no range.
     */
    private int pminValue = Integer.MIN_VALUE;
    private int pmaxValue = Integer.MAX_VALUE;

    private TextView tv_edit;
    private TextView tv_info;

    public EditIntPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Looks up the native property by the key taken from the XML attributes.
        init(ReaderContext.getJniWrapper().getProperty(getKey()));
    }

    public EditIntPreference(Context context, ReaderProperty rp) {
        super(context, null);
        init(rp);
    }

    @Override
    public ReaderProperty getReaderProperty() {
        return rprop;
    }
    
    private void init(ReaderProperty rp) {
    	rprop = rp;
    	if (rprop == null)
    		return;
		// Advanced properties are set up only when the activity has advanced mode on; the context
		// must be an OptionsActivity for this cast.
		if (!rprop.isAdvanced() || ((OptionsActivity) getContext()).isAdvancedEnabled()) {
	    	setDialogLayoutResource(R.layout.pref_edit_int);
	        setPositiveButtonText(android.R.string.ok);
	        setNegativeButtonText(android.R.string.cancel);
	
	        setKey(rp.name());
	        setTitle(GlobalUtils.getTranslation(rp.name()));
	        setDialogTitle(GlobalUtils.getTranslation(rp.name()));
	
	        readProperty();
	        // An HTML summary template takes precedence over a plain one.
	        String summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
	        if (summary != null) {
	        	summary_is_html = true;
	        	summary_format = summary;
	        } else {
	        	summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
	        }
	        if (summary_format != null)
	        	setSummary(formatSummary());
		}
    }

    private CharSequence formatSummary() {
		CharSequence summary_text;
		if (summary_format == null)
			summary_text = "";
		else if (summary_is_html) {
			// Arguments are current, default, minimum and maximum, formatted with the device
			// locale.
			summary_text = String.format(Locale.getDefault(), summary_format, pValue, dfltValue, pminValue, pmaxValue);
			summary_text = Html.fromHtml(summary_text.toString());
		} else
			summary_text = String.format(Locale.getDefault(), summary_format, pValue, dfltValue, pminValue, pmaxValue);
		return summary_text;
	}

	private void readProperty() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String key = getKey();

        JSONObject descr = null;
        try {
            String dstr = jdev.describeProperty(key);
            // A missing or empty description keeps the unbounded range and a default of 0.
            if (dstr != null && dstr.length() > 0)
                descr = new JSONObject(dstr);
            if (descr != null) {
                // Keys missing from the description fall back to the same unbounded range and a
                // zero default.
                pminValue = descr.optInt("min", Integer.MIN_VALUE);
                pmaxValue = descr.optInt("max", Integer.MAX_VALUE);
                dfltValue = descr.optInt("dflt", 0);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error taking description for prop " + key, e);
        }
        updateValue();
    }

    @Override
    public void updateValue() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String key = getKey();

        String value = jdev.getPropertyValue(key);
        // Empty means the default; unparsable text is logged and the previous pValue is kept.
        if (value == null || value.length() == 0)
            pValue = dfltValue;
        else {
            try {
                pValue = Integer.parseInt(value);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing value '" + value + "'", e);
            }
        }
    }

    /**
     * Returns true only when the accepted value differs from the default; empty input yields the
     * default and false. With range 1..10 and a default of 5, the input 25 is clamped to 10 and
     * returns true.
     */
    private boolean parseInputValue(String value) {
        boolean vc = false;
        if (value == null || value.length() == 0)
            pValue = dfltValue;
        else {
            try {
                pValue = Integer.parseInt(value);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing value '" + value + "'", e);
                // Non-integer text such as 2.5 falls back to the default.
                pValue = dfltValue;
            }
            if (pValue > pmaxValue) pValue = pmaxValue;
            if (pValue < pminValue) pValue = pminValue;
            if (pValue != dfltValue) vc = true;
        }
        return vc;
    }

    private void updateInfoView() {
    	if (summary_format != null) {
			setSummary(formatSummary());
			setDialogMessage(formatSummary());
		}
    }

    private void updateDialogView(View view) {
        // update views ----------------------------------------------------------------------
        if (tv_edit != null)
            tv_edit.setText(Integer.toString(pValue));
        if (tv_info != null) {
			if (summary_format != null) {
				tv_info.setText(formatSummary());
			} else
				tv_info.setText("");
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The layout must provide both views, because onDialogClosed reads tv_edit.
        tv_edit = (TextView) view.findViewById(R.id.tv_editText);
        tv_info = (TextView) view.findViewById(R.id.tv_info);

        updateDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // On Cancel nothing changes, because pValue is updated from the text field only here.
        if (positiveResult) {
            // A value equal to the default is stored as null rather than as a number.
            if (parseInputValue(tv_edit.getText().toString()))
                persistInt(pValue);
            else
                persistString(null);
            updateInfoView();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Falls back to the described default when nothing was persisted.
            pValue = getPersistedInt(dfltValue);
        } else {
            pValue = dfltValue;
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default comes from the native description, not from the XML attribute.
        return dfltValue;
    }
        
	@Override
    public void notifyChanged() {
        super.notifyChanged();
        // Passes the property name to the activity so it can refresh which settings are enabled.
        if (rprop != null)
        	((OptionsActivity) getContext()).updateEnabled(rprop.name());
    }
}
