/*
 * Edits one floating-point reader setting in a dialog. Its range, default and current value come
 * from the native reader through JniWrapper. init configures the preference and calls
 * readProperty, which loads min, max and default from a JSON description and then the current
 * value via updateValue. While the dialog is open, a text field, an info line and a 0..10000 seek
 * bar all edit the shared pValue and are kept in step by updateDialogView. On OK the text field is
 * parsed, clamped and persisted; on Cancel the value captured when the dialog was bound is
 * restored.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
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

public class EditFloatPreference extends DialogPreference  implements ReaderPreference {
    private static final String TAG = "PBRD PROPS";
    /**
     * Native property this preference edits; when it is null, init leaves the preference
     * unconfigured.
     */
    ReaderProperty rprop;

    private String summary_format;
    private boolean summary_is_html;

    private float pValue;
    /**
     * Value of pValue when the dialog was bound, put back when the dialog is cancelled.
     */
    private float shownValue;
    private float dfltValue;
    private float pminValue;
    /**
     * Range and default stay at 0, 1 and 0 when the reader supplies no description.
     */
    private float pmaxValue = 1.0f;
    /**
     * Number of decimals shown in the edit field; 0 shows a rounded whole number.
     */
    private int precision = 3;

    private TextView tv_edit;
    private TextView tv_info;
    private SeekBar sb_value;

    public EditFloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Looks up the native property by the key taken from the XML attributes.
        init(ReaderContext.getJniWrapper().getProperty(getKey()));
    }

    public EditFloatPreference(Context context, ReaderProperty rp) {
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
	    	setDialogLayoutResource(R.layout.pref_edit_float);
	        setPositiveButtonText(android.R.string.ok);
	        setNegativeButtonText(android.R.string.cancel);
	
	        setKey(rp.name());
	        setTitle(GlobalUtils.getTranslation(rp.name()));
	        setDialogTitle(GlobalUtils.getTranslation(rp.name()));
	
	        // Font size is edited as a whole number and animation time with two decimals; every
	        // other property gets three.
	        if (rp.name().equals("prf.font_size")) {
	        	precision = 0;
	        } else if (rp.name().equals("prf.gui.anim.time")) {
	        	precision = 2;
			} else
	        	precision = 3;
	
	        readProperty();
	        // An HTML summary template takes precedence over a plain one; with neither, no summary
	        // is set.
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
			// The template receives current, default, minimum and maximum in that order, formatted
			// with the device locale.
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
            // An empty or missing description leaves the range and default unchanged; a malformed
            // one is logged and handled the same way.
            if (dstr != null && dstr.length() > 0)
                descr = new JSONObject(dstr);
            if (descr != null) {
                pminValue = (float) descr.optDouble("min", 0);
                pmaxValue = (float) descr.optDouble("max", 1);
                dfltValue = (float) descr.optDouble("dflt", 0);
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
        // An empty value from the reader means the default; a value that fails to parse is logged
        // and the previous pValue is kept.
        if (value == null || value.length() == 0)
            pValue = dfltValue;
        else {
            try {
                pValue = Float.parseFloat(value);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing value '" + value + "'", e);
            }
        }
    }

    /**
     * Returns true only when the accepted value differs from the default, which tells
     * onDialogClosed to persist it; empty input yields the default and false. Parsed values are
     * clamped, so with range 0..1 the input 1.7 becomes 1.0.
     */
    private boolean parseInputValue(String value) {
        boolean vc = false;
        if (value == null || value.length() == 0)
            pValue = dfltValue;
        else {
            try {
                pValue = Float.parseFloat(value);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing value '" + value + "'", e);
                // Unparsable text falls back to the default, so it reports no change.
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
    
    // linear scale when the minimum is near zero, logarithmic otherwise
    private float progressToValue(int progress) {
    	// With min 0 and max 1, progress 2500 gives 0.25; with min 0.5 and max 8, progress 5000
    	// gives exp(0.5*ln 16 + ln 0.5) = 2.
    	if (pminValue < 0.001f)
    		return progress/10000.0f*(pmaxValue - pminValue) + pminValue;
    	else
    		return (float) Math.exp(progress/10000.0*(Math.log(pmaxValue/pminValue)) + Math.log(pminValue));
    }
    
    private int valueToProgress(float value) {
    	// Inverse of progressToValue, truncated toward zero: with min 0.5 and max 8, value 2 gives
    	// 10000*ln 4/ln 16 = 5000.
    	if (pminValue < 0.001f)
    		return (int) (10000.0f*(value - pminValue)/(pmaxValue - pminValue));
    	else
    		return (int) (10000.0*Math.log(value/pminValue)/Math.log(pmaxValue/pminValue));
    }

    private void updateDialogView(View dialogView) {
        // update views ----------------------------------------------------------------------
        if (tv_edit != null) {
            String text = "";
            switch (precision) {
                // The English locale keeps a dot as the decimal separator, so the text can be read
                // back by Float.parseFloat.
                case 0: text = String.format(Locale.ENGLISH, "%d", Math.round(pValue)); break;
                case 1: text = String.format(Locale.ENGLISH, "%.1f", pValue); break;
                case 2: text = String.format(Locale.ENGLISH, "%.2f", pValue); break;
                default: text = String.format(Locale.ENGLISH, "%.3f", pValue); break;
            }
            tv_edit.setText(text);
        }
        if (tv_info != null) {
			if (summary_format != null) {
				tv_info.setText(formatSummary());
			} else
				tv_info.setText("");
        }
        if (sb_value != null)
        	sb_value.setProgress(valueToProgress(pValue));
    }

    @Override
    protected void onBindDialogView(final View dialogView) {
        super.onBindDialogView(dialogView);
        // Remember the starting value so Cancel can undo edits made through the text field or the
        // seek bar.
        shownValue = pValue;

        tv_edit = (TextView) dialogView.findViewById(R.id.tv_editText);
        tv_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
	                // Typed text updates pValue without clamping; the range is enforced only when
	                // the dialog is closed with OK.
	                pValue = Float.parseFloat(v.getText().toString());
	                updateDialogView(dialogView);
				} catch (Exception e) {
					// unparsable input is ignored
				}
				// Returning false leaves the editor action unconsumed, so its default handling
				// still runs.
				return false;
			}
		});

        tv_info = (TextView) dialogView.findViewById(R.id.tv_info);
        
        sb_value = (SeekBar) dialogView.findViewById(R.id.sb_value);
        // 10000 steps, matching the scale used by progressToValue and valueToProgress.
        sb_value.setMax(10000);
        sb_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateDialogView(dialogView);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				updateDialogView(dialogView);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags change the value.
				if (fromUser) {
					pValue = progressToValue(progress);
	                updateDialogView(dialogView);
				}
			}
		});

        updateDialogView(dialogView);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // A value equal to the default is stored as null rather than as a number.
            if (parseInputValue(tv_edit.getText().toString()))
                persistFloat(pValue);
            else
                persistString(null);
            updateInfoView();
        } else {
            // Cancel discards any edits made while the dialog was open.
            pValue = shownValue;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Falls back to the described default when nothing was persisted.
            pValue = getPersistedFloat(dfltValue);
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
