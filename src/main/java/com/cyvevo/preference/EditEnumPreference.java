/*
 * Lets the user pick one value of an enumerated reader property from a single-choice dialog and
 * saves it as a string. The allowed values and the default come from a JSON description returned
 * by the native wrapper. Labels are translations keyed by the property name, "#" and the value.
 * The OK button is removed, so a tap on an item is the only way to commit: it sets pValue, closes
 * the dialog as positive, persists the value and refreshes the summary.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditEnumPreference extends DialogPreference implements ReaderPreference {
    private static final String TAG = "PBRD PROPS";

    /**
     * Parallel to texts: values[i] is the raw value and texts[i] its translated label.
     */
    private String[] values;
    private String[] texts;
    private String pValue = ""; //the value source for the preference
    private String dfltValue = ""; //default value for this Preference
    /**
     * Template with two %s slots, filled with the label of the current value and then the label of
     * the default.
     */
    private String summary_format;
    private boolean summary_is_html;

    ReaderProperty rprop;

    public EditEnumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(ReaderContext.getJniWrapper().getProperty(getKey()));
    }

    public EditEnumPreference(Context context, ReaderProperty rp) {
        super(context, null);
        init(rp);
    }

    @Override
    public ReaderProperty getReaderProperty() {
        return rprop;
    }

    private void init(ReaderProperty rp) {
        rprop = rp;
        // && binds before ||, so a missing property, or an advanced one while advanced mode is
        // off, leaves the lists null.
        if (rp == null || rp.isAdvanced() && !((OptionsActivity)getContext()).isAdvancedEnabled()) return;
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setKey(rp.name());
        setTitle(GlobalUtils.getTranslation(rp.name()));
        setDialogTitle(GlobalUtils.getTranslation(rp.name()));
        // Fills values before formatSummary, which reads them.
        readProperty();
        String summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
        if (summary != null) {
            summary_is_html = true;
            summary_format = summary;
        } else {
            summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
        }
        if (summary_format != null) {
            setSummary(formatSummary());
        }
    }

    /**
     * Returns the label for a known value, or the value itself when it is not listed.
     */
    private String getEnumTransl(String s) {
        String val = s;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(val)) {
                val = texts[i];
                break;
            }
        }
        return val;
    }

    private CharSequence formatSummary() {
        CharSequence sequence;
        if (summary_format == null) {
            sequence = "";
        } else if (summary_is_html) {
            String fmt = String.format(Locale.getDefault(), summary_format, GlobalUtils.escapeHtml(getEnumTransl(pValue)),
                    GlobalUtils.escapeHtml(getEnumTransl(dfltValue)));
            sequence = Html.fromHtml(fmt);
        } else {
            sequence = String.format(Locale.getDefault(), summary_format, getEnumTransl(pValue), getEnumTransl(dfltValue));
        }
        return sequence;
    }

    /**
     * Expects a description such as {"dflt":"a","values":["a","b"]}, which gives dfltValue "a" and
     * values [a, b] with texts for key#a and key#b. A null or empty description leaves both lists
     * empty and the default "".
     */
    private void readProperty() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String key = getKey();
        JSONObject descr = null;
        try {
            String dstr = jdev.describeProperty(key);
            if (dstr != null && dstr.length() > 0) {
                descr = new JSONObject(dstr);
            }
            if (descr != null) {
                dfltValue = descr.optString("dflt", "");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error taking description for prop " + key, e);
        }
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> texts = new ArrayList<String>();
        try {
            if (descr != null) {
                // A missing "values" array throws and is caught, leaving whatever items were added
                // before the failure; values and texts are still added in pairs.
                JSONArray vals = descr.getJSONArray("values");
                for (int i = 0; i < vals.length(); i++) {
                    String val = vals.getString(i);
                    values.add(val);
                    texts.add(GlobalUtils.getTranslation(key + "#" + val));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.values = values.toArray(new String[values.size()]);
        this.texts = texts.toArray(new String[texts.size()]);
        // Runs last so a null or empty stored value can fall back to the default just read.
        updateValue();
    }

    @Override
    public void updateValue() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String key = getKey();
        String value = jdev.getPropertyValue(key);
        if (value == null || value.length() == 0) {
            pValue = dfltValue;
        } else {
            pValue = value;
        }
    }

    private void updateInfoView() {
        if (summary_format != null) {
            CharSequence summary_text = formatSummary();
            setSummary(summary_text);
        }
    }

    /**
     * Searches from the end for an exact match and returns -1 when none is found, so no item
     * starts checked.
     */
    private int findIndexOfValue(String value) {
        if (value != null && values != null) {
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (values == null || texts == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        int index = findIndexOfValue(pValue);
        builder.setSingleChoiceItems(texts, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap commits immediately as positive; an out-of-range index counts as a cancel.
                if (which >= 0 && which < values.length) {
                    pValue = values[which];
                    EditEnumPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    EditEnumPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
        // Drops the OK button, because item taps already commit.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // pValue is only set right before a positive click, so a cancel persists nothing.
        if (positiveResult) {
            if (pValue != null) {
                persistString(pValue);
            } else {
                persistString(null);
            }
            updateInfoView();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            pValue = getPersistedString(dfltValue); // restore from SharedPreferences and fallback to dflt if we get null
        } else {
            pValue = dfltValue;
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return dfltValue;
    }

    @Override
    public void notifyChanged() {
        // Besides the usual refresh, the activity updates enabled states that depend on this
        // property's name.
        super.notifyChanged();
        if (rprop != null)
            ((OptionsActivity)getContext()).updateEnabled(rprop.name());
    }
}
